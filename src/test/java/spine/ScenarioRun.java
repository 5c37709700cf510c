package spine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

/**
 * Copies the example's inputs (in/, res/ and out/, without the workbooks a run writes) into a
 * temporary folder, writes the settings a test wants, points user.dir at the folder and runs
 * Spine there.
 */
class ScenarioRun {

    /**
     * The date in this folder also appears in dayAhead's file names and in the SecondarySep call.
     */
    static final String FOLDER = "scenarios/2026_01_05";

    final Path dir;

    ScenarioRun(Path tmp) throws IOException {
        dir = tmp;
        Path project = Paths.get("").toAbsolutePath();
        for (String top : new String[]{"in", "res", "out"}) {
            try (Stream<Path> files = Files.walk(project.resolve(top))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    // Workbooks are skipped unless they are needs. A run writes the others, so a
                    // stale copy could never satisfy an assertion.
                    if (Files.isRegularFile(f) && (!name.endsWith(".xls") || name.contains("Needs"))) {
                        Path target = dir.resolve(project.relativize(f));
                        Files.createDirectories(target.getParent());
                        // Files.copy fails on an existing target, so every ScenarioRun needs its
                        // own empty folder. This is why RulesTest gives each run a subfolder.
                        Files.copy(f, target);
                    }
                }
            }
        }
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions, and Spine::new fits it.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Writes the five settings lines (type, scheme, procurement, IS, Coupled) and runs Spine. */
    ScenarioRun run(String settings) throws Exception {
        // Settings are separated by spaces, one per line: "60.5 1 1 0 0" becomes five lines.
        Files.write(dir.resolve("in/Config.txt"), String.join("\n", settings.split(" ")).getBytes());
        return step(Spine::new);
    }

    /** Runs a step, such as new SecondarySep(...), with user.dir at the folder. */
    ScenarioRun step(Step step) throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            step.run();
        } finally {
            // user.dir is restored even when the step throws, so later tests don't resolve against
            // this folder.
            System.setProperty("user.dir", userDir);
        }
        return this;
    }

    /** Sets numeric cells, given as row, column, value, of the first sheet of a workbook under in/FOLDER. */
    void set(String name, double... cells) throws IOException {
        HSSFSheet sheet = sheet("in", name, null);
        for (int i = 0; i < cells.length; i += 3) {
            // The row and cell must already exist. A count that is not a multiple of three ends in
            // an index error.
            sheet.getRow((int) cells[i]).getCell((int) cells[i + 1]).setCellValue(cells[i + 2]);
        }
        write(sheet, name);
    }

    /** Writes the workbook of a sheet back to a workbook under in/FOLDER. */
    void write(HSSFSheet sheet, String name) throws IOException {
        try (OutputStream out = new FileOutputStream(file("in", name))) {
            sheet.getWorkbook().write(out);
        }
    }

    /** The day-ahead results file of a period, out/FOLDER/Bids_DATE_PP.json. */
    Path dayAhead(int period) {
        // The period is padded to two digits: 1 gives Bids_2026_01_05_01.json.
        return file("out", String.format("Bids_2026_01_05_%02d.json", period)).toPath();
    }

    File file(String top, String name) {
        return dir.resolve(top).resolve(FOLDER).resolve(name).toFile();
    }

    HSSFSheet sheet(String top, String name, String sheet) throws IOException {
        try (FileInputStream in = new FileInputStream(file(top, name))) {
            // The stream is closed once the workbook is read. Edits stay in memory until write()
            // is called.
            HSSFWorkbook wb = new HSSFWorkbook(in);
            // getSheet gives null when no sheet has that name.
            return sheet == null ? wb.getSheetAt(0) : wb.getSheet(sheet);
        }
    }

    /** A numeric cell of the first sheet of an output workbook under out/FOLDER. */
    double out(String name, int row, int col) throws IOException {
        return sheet("out", name, null).getRow(row).getCell(col).getNumericCellValue();
    }

    /** A numeric cell of the first sheet of a workbook under in/FOLDER. */
    double in(String name, int row, int col) throws IOException {
        return sheet("in", name, null).getRow(row).getCell(col).getNumericCellValue();
    }

    static int rows(HSSFSheet sheet) {
        int n = 0;
        for (Row r : sheet) {
            // Only rows with a first cell are counted, so an empty or missing-first-column sheet
            // counts 0.
            if (r.getCell(0) != null) {
                n++;
            }
        }
        return n;
    }
}
