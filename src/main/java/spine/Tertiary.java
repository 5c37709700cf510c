/*
 * Settles a tertiary reserve market period by period from spreadsheet inputs and writes the
 * outcome to a new .xls workbook. The constructor reads settings from in/Config.txt and runs
 * Tertiary_Results either once on combined inputs or twice, once per area file set, depending on
 * the coupling flag. Each run must call LoadNeeds, LoadBand and LoadTertiary in that order.
 * LoadNeeds sizes needs and extra; LoadBand sizes band from extra and adds secondary excess into
 * needs; LoadTertiary loads one up and one down bid list per period. price_sorting then clears
 * each period's need against its bids, and the cleared volumes and prices feed the penalty
 * formulas written to each output row.
 */
package spine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Holds every loaded table as an instance field, and each Load method fills fields that the next
 * step reads, so the methods are not independent of each other.
 */
public class Tertiary {

    /**
     * One String[][] of up bids per period, stored at the period's zero-based index; each row is
     * period label, quantity and price as text.
     */
    public ArrayList<String[][]> UPHourData = new ArrayList<>();
    /**
     * Bids of the period most recently loaded; LoadTertiary rebuilds these for each period before
     * storing them in the per-period lists.
     */
    public String[][] UPBids;
    public String[][] DOWNBids;
    public ArrayList<String[][]> DOWNHourData = new ArrayList<>();
    /**
     * Scratch lists that collect one period's rows while its sheet is scanned; each is replaced
     * with a new empty list after every sheet that is found.
     */
    public ArrayList<String[]> UPHData = new ArrayList<>();
    public ArrayList<String[]> DOWNHData = new ArrayList<>();
    /**
     * Accepted bids, two entries per period: index 2p holds the up result and 2p+1 the down result
     * for zero-based period p, or the single zero row when that side wasn't cleared.
     */
    public ArrayList<String[][]> Results = new ArrayList<>();

    /**
     * Interleaved per period: for period number p (from 1), needs[2p-2] is the up need and
     * needs[2p-1] the down need, which is compared against 0 as a negative value; e.g. period 3
     * uses needs[4] and needs[5].
     */
    public double[] needs;
    /**
     * One row per period: [secondary up MW, up price, secondary down MW, down price], read from
     * columns 3, 5, 4 and 6 of the secondary output sheet.
     */
    public double[][] band;
    /**
     * One row per period holding needs-sheet columns 3, 4 and 5; index 2 is written out under the
     * DAM Price heading and is the reference price in the penalty formulas.
     */
    public double[][] extra;

    private double type = 60.5;   
    /**
     * 0 clears at the last accepted bid's price, 1 at the volume-weighted average; read from
     * config line index 1.
     */
    private int scheme = 0;
    /**
     * 1 sums the two area needs files and clears one market file; any other value runs each area
     * separately.
     */
    private int Coupled = 0;
    /**
     * Chooses which penalty pair goes into output columns 11 and 12: 0 writes auxPT to both, 1
     * writes auxUp and auxDown, 2 writes auxUpNew and auxDownNew; any other value leaves column 11
     * blank and column 12 absent.
     */
    private int IS = 0;


    /**
     * The leading empty element makes the joined text start with a separator, so it can be
     * appended straight to user.dir; with user.dir /work on Unix this gives /work/in/Config.txt.
     */
    String[] names = {"", "in", "Config.txt"};
    String auxNames = String.join(File.separator, names);
    Path path = Paths.get(System.getProperty("user.dir").concat(auxNames));
    List<String> read;
    String outputDir = null;

    /**
     * Default period count; the constructor replaces it with horas, and coupled LoadNeeds replaces
     * it again with the row count it finds.
     */
    int size = 24;
    private final String folder;

    public Tertiary(String date, String folder, int horas) throws IOException {

        read = read(path);
        this.folder = folder;
        this.size = horas;
        this.scheme = Integer.valueOf(read.get(1));
        this.IS = Integer.valueOf(read.get(3));
        this.type = Double.valueOf(read.get(0));
        this.Coupled = Integer.valueOf(read.get(4));

        // Same joining as the config path: outputDir becomes user.dir/out/folder, and the next
        // lines reuse the array to build user.dir/in/folder.
        names = new String[]{"", "out", folder};
        auxNames = String.join(File.separator, names);
        outputDir = System.getProperty("user.dir").concat(auxNames);

        names[1] = "in";
        auxNames = String.join(File.separator, names);
        String inputDir = System.getProperty("user.dir").concat(auxNames);

        try {
            // Coupled mode reads both needs files together and uses market and secondary files
            // without an area suffix; otherwise the PT set is loaded, cleared and written before
            // the ES set starts.
            if (this.Coupled == 1) {
                Tertiary_Results(new File(String.join(File.separator, new String[]{inputDir,"TertiaryNeedsPT.xls"})), new File(String.join(File.separator, new String[]{inputDir,"TertiaryNeedsES.xls"})), new File(String.join(File.separator, new String[]{outputDir,"SecondaryEOutput.xls"})), new File(String.join(File.separator, new String[]{inputDir,"Tertiary.xls"})), String.join(File.separator,new String[]{outputDir,"TertiaryOutput.xls"}));
            } else {
                Tertiary_Results(new File(String.join(File.separator, new String[]{inputDir,"TertiaryNeedsPT.xls"})), null, new File(String.join(File.separator, new String[]{outputDir,"SecondaryEOutputPT.xls"})), new File(String.join(File.separator, new String[]{inputDir,"TertiaryPT.xls"})), String.join(File.separator,new String[]{outputDir,"TertiaryOutputPT.xls"}));
                Tertiary_Results(new File(String.join(File.separator, new String[]{inputDir,"TertiaryNeedsES.xls"})), null, new File(String.join(File.separator, new String[]{outputDir,"SecondaryEOutputES.xls"})), new File(String.join(File.separator, new String[]{inputDir,"TertiaryES.xls"})), String.join(File.separator,new String[]{outputDir,"TertiaryOutputES.xls"}));
            }
        } catch (IOException ex) {
            // The failure is logged and then rethrown, so the caller still receives it.
            Logger.getLogger(Tertiary.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

        
    }

    /**
     * Fills needs and extra from the first sheet of the needs workbook, skipping header row 0.
     * Column 0 holds the period number, columns 1 and 2 the up and down needs, and columns 3 to 5
     * the extra values. Values are stored by the period number in column 0, not by row position,
     * and commas become decimal points before parsing. inputWorkbook2 is read only in coupled
     * mode.
     */
    public void LoadNeeds(File inputWorkbook, File inputWorkbook2) throws IOException {
        //Inserir lista das necessidades da Tertiary Reserve de acordo com o Input file dos inputs

        if (Coupled == 0) {

            Workbook Tertiary1;
            try {
                Tertiary1 = Workbook.getWorkbook(inputWorkbook);
                Sheet Hour = Tertiary1.getSheet(0);
                int linha = 1;
                for (int i = 0; i < Hour.getRows() - 1; i++) {
                    // Only warns: the loop checks rows 1 to getRows()-1 and prints when an up-need
                    // cell is blank at any row other than index size, but the loading below still
                    // reads exactly size rows.
                    if ((Hour.getCell(1, linha) == null || Hour.getCell(1, linha).getType() == CellType.EMPTY) && size != i) {
                        System.out.println("Length of secundary needs files different for tertiary energy needs, check files.");
                    }
                    linha++;
                }

                linha = 1;
                // In this mode the arrays are sized from size, which holds horas, not from the
                // sheet length.
                this.needs = new double[size * 2];
                this.extra = new double[size][3];
                int auxR = 0;

                for (int i = 0; i < size; i++) {

                    // When column 0 is blank, auxR keeps the previous row's period, so that row's
                    // values overwrite the earlier period's slots.
                    if (Hour.getCell(0, linha) != null && Hour.getCell(0, linha).getType() != CellType.EMPTY) {
                        auxR = Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",", ".")));
                    }

                    // A period number above size is ignored, so a sheet longer than the horas
                    // count does not index past the arrays.
                    if (auxR <= size && Hour.getCell(1, linha) != null && Hour.getCell(1, linha).getType() != CellType.EMPTY) {
                        this.needs[2 * (auxR) - 2] = Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", "."))); //Guardar up & down
                    }

                    if (auxR <= size && Hour.getCell(2, linha) != null && Hour.getCell(2, linha).getType() != CellType.EMPTY) {
                        this.needs[2 * (auxR) - 1] = Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", "."))); //Guardar up & down
                    }

                    if (auxR <= size && Hour.getCell(3, linha) != null && Hour.getCell(3, linha).getType() != CellType.EMPTY) {
                        this.extra[(auxR - 1)][0] = Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",", ".")));
                    }

                    if (auxR <= size && Hour.getCell(4, linha) != null && Hour.getCell(4, linha).getType() != CellType.EMPTY) {
                        this.extra[(auxR - 1)][1] = Double.valueOf(String.valueOf(Hour.getCell(4, linha).getContents().replace(",", ".")));
                    }

                    if (auxR <= size && Hour.getCell(5, linha) != null && Hour.getCell(5, linha).getType() != CellType.EMPTY) {
                        this.extra[(auxR - 1)][2] = Double.valueOf(String.valueOf(Hour.getCell(5, linha).getContents().replace(",", ".")));
                    }

                    linha++;
                }

            } catch (BiffException e) {
                // Format errors in the needs file surface as IOException, unlike LoadBand and
                // LoadTertiary, which only print them.
                throw new IOException(e);
            }
        } else {
            Workbook Tertiary1;
            try {
                Tertiary1 = Workbook.getWorkbook(inputWorkbook);
                Sheet Hour = Tertiary1.getSheet(0);
                // size becomes the data row count, the sheet rows minus the header row; e.g. 25
                // rows gives 24 periods.
                size = Hour.getRows();
                size--;
                int linha = 1;

                Workbook Tertiary2 = Workbook.getWorkbook(inputWorkbook2);
                Sheet Hour2 = Tertiary2.getSheet(0);

                // Setting size to i ends the loop at once, so size ends as the count of rows
                // before the first row where either file's up need is blank; e.g. a blank at row
                // 20 (i = 19) leaves 19 periods.
                for (int i = 0; i < size; i++) {
                    if (Hour.getCell(1, linha) == null || Hour.getCell(1, linha).getType() == CellType.EMPTY || Hour2.getCell(1, linha) == null || Hour2.getCell(1, linha).getType() == CellType.EMPTY) {
                        size = i;
                    }
                    linha++;
                }

                linha = 1;
                this.needs = new double[size * 2];
                this.extra = new double[size][3];
                int auxR = 0;

                for (int i = 0; i < size; i++) {

                    if (Hour.getCell(0, linha) != null && Hour.getCell(0, linha).getType() != CellType.EMPTY && Hour2.getCell(0, linha) != null && Hour2.getCell(0, linha).getType() != CellType.EMPTY) {
                        // Only the first file's period number is parsed; the second file's column
                        // 0 merely has to be filled, so both files must list the same period on
                        // each row.
                        auxR = Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",", ".")));

                        if (auxR <= size && Hour.getCell(1, linha) != null && Hour.getCell(1, linha).getType() != CellType.EMPTY && Hour2.getCell(1, linha) != null && Hour2.getCell(1, linha).getType() != CellType.EMPTY) {
                            // Coupled needs and the first two extra values are summed across both
                            // areas, each only when both cells are filled.
                            this.needs[2 * (auxR) - 2] = Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", "."))) + Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",", "."))); //Guardar up & down
                        }

                        if (auxR <= size && Hour.getCell(2, linha) != null && Hour.getCell(2, linha).getType() != CellType.EMPTY && Hour2.getCell(2, linha) != null && Hour2.getCell(2, linha).getType() != CellType.EMPTY) {
                            this.needs[2 * (auxR) - 1] = Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", "."))) + Double.valueOf(String.valueOf(Hour2.getCell(2, linha).getContents().replace(",", "."))); //Guardar up & down
                        }

                        if (auxR <= size && Hour.getCell(3, linha) != null && Hour.getCell(3, linha).getType() != CellType.EMPTY && Hour2.getCell(3, linha) != null && Hour2.getCell(3, linha).getType() != CellType.EMPTY) {
                            this.extra[(auxR - 1)][0] = Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",", "."))) + Double.valueOf(String.valueOf(Hour2.getCell(3, linha).getContents().replace(",", ".")));
                        }

                        if (auxR <= size && Hour.getCell(4, linha) != null && Hour.getCell(4, linha).getType() != CellType.EMPTY && Hour2.getCell(4, linha) != null && Hour2.getCell(4, linha).getType() != CellType.EMPTY) {
                            this.extra[(auxR - 1)][1] = Double.valueOf(String.valueOf(Hour.getCell(4, linha).getContents().replace(",", "."))) + Double.valueOf(String.valueOf(Hour2.getCell(4, linha).getContents().replace(",", ".")));
                        }

                        if (auxR <= size && Hour.getCell(5, linha) != null && Hour.getCell(5, linha).getType() != CellType.EMPTY && Hour2.getCell(5, linha) != null && Hour2.getCell(5, linha).getType() != CellType.EMPTY) {
                            // For example, area prices of 40 and 50 store 45 here, while every
                            // other column is added.
                            this.extra[(auxR - 1)][2] = (Double.valueOf(String.valueOf(Hour.getCell(5, linha).getContents().replace(",", "."))) + Double.valueOf(String.valueOf(Hour2.getCell(5, linha).getContents().replace(",", ".")))) / 2; //ARBITRADO CONSIDERANDO MÉDIA DOS DOIS PREÇOS DA ESPANHA E DE PORTUGAL
                        }

                    }
                    // linha advances on every pass, so a row where either period cell is blank is
                    // passed over.
                    linha++;
                }

            } catch (BiffException e) {
                throw new IOException(e);
            }

        }

    }

    /**
     * Reads the secondary output sheet row by row, row 1 for the first period, for as many rows as
     * extra has, so LoadNeeds must run first. Besides filling band it raises needs: secondary
     * energy beyond the contracted band is added to the tertiary need. A malformed workbook is
     * only printed, leaving band unchanged.
     */
    public void LoadBand(File inputWorkbook) throws IOException {

        int size = 0;
        Workbook Secondary;
        try {
            Secondary = Workbook.getWorkbook(inputWorkbook);
            Sheet Hour = Secondary.getSheet(0);

            // Rows are matched by position, not by a period column, so the secondary sheet must
            // list periods in the same order starting at row 1.
            size = extra.length;

            this.band = new double[size][4];
            int linha = 1;

            for (int i = 0; i < size; i++) {

                // band[i][0] must be set before the next check, which compares the secondary up
                // energy in column 1 against it.
                if (Hour.getCell(3, linha) != null && Hour.getCell(3, linha).getType() != CellType.EMPTY) {
                    this.band[i][0] = Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",", "."))); //MW
                }

                if (Hour.getCell(1, linha) != null && Hour.getCell(1, linha).getType() != CellType.EMPTY && Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", ".")))>band[i][0]) {
                    // Only the excess counts: e.g. a band of 50 MW with column 1 at 70 adds 20 to
                    // period i+1's up need; at or below the band nothing is added.
                    this.needs[2 * (i + 1) - 2] += (Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", ".")))-band[i][0]); //MWh
                }

                if (Hour.getCell(5, linha) != null && Hour.getCell(5, linha).getType() != CellType.EMPTY) {
                    this.band[i][1] = Double.valueOf(String.valueOf(Hour.getCell(5, linha).getContents().replace(",", "."))); //€/MW upwards
                }

                if (Hour.getCell(4, linha) != null && Hour.getCell(4, linha).getType() != CellType.EMPTY) {
                    this.band[i][2] = Double.valueOf(String.valueOf(Hour.getCell(4, linha).getContents().replace(",", "."))); //MW downwards
                }

                // Down values are negative, so going past the band means a smaller number: a band
                // of -40 with column 2 at -55 adds -15 to the down need.
                if (Hour.getCell(2, linha) != null && Hour.getCell(2, linha).getType() != CellType.EMPTY && Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", ".")))<band[i][2]) {
                    this.needs[2 * (i + 1) - 1] += (Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", ".")))-band[i][2]); //MWh
                }

                if (Hour.getCell(6, linha) != null && Hour.getCell(6, linha).getType() != CellType.EMPTY) {
                    this.band[i][3] = Double.valueOf(String.valueOf(Hour.getCell(6, linha).getContents().replace(",", "."))); //€/MW downwards
                }

                linha++;
            }

        } catch (BiffException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the bid sheets of the market workbook for periods 1 to size, splitting each sheet's
     * rows into up and down bids by the sign of the quantity in column 1. Each period's bids go
     * into UPHourData and DOWNHourData at the period's zero-based index. A missing sheet yields
     * one all-zero row; a malformed workbook is only printed.
     */
    public void LoadTertiary(int size, File inputWorkbook) throws IOException {

        Workbook Tertiary1;
        try {
            Tertiary1 = Workbook.getWorkbook(inputWorkbook);
            Sheet Hour;
            String sheetName = "";

            for (int i = 0; i < size; i++) {

                int r;
                int c;
                int auxUP = 0;
                int auxDOWN = 0;

                // Sheet names are tried in a fixed order, 'Period N', 'PeriodN', 'N', then
                // 'SheetN', and the first one found is used.
                sheetName = "Period " + String.valueOf(i + 1);

                Hour = Tertiary1.getSheet(sheetName);
                if (Hour == null) {
                    sheetName = "Period" + String.valueOf(i + 1);
                    Hour = Tertiary1.getSheet(sheetName);

                    if (Hour == null) {
                        sheetName = String.valueOf(i + 1);
                        Hour = Tertiary1.getSheet(sheetName);

                        if (Hour == null) {
                            sheetName = "Sheet" + String.valueOf(i + 1);
                            Hour = Tertiary1.getSheet(sheetName);
                        }

                    }
                }

                if (Hour != null) {
                    // Every cell is visited, but only column 1 triggers work, which then reads
                    // columns 0 and 2 of the same row; bids keep their sheet order.
                    for (r = 0; r < Hour.getRows(); r++) {
                        for (c = 0; c < Hour.getColumns(); c++) {
                            Cell cell = Hour.getCell(c, r);
                            // negative quantities are downward bids, the rest upward
                            if (c == 1 && cell.getType() != CellType.EMPTY) {

                                // Rows with an empty quantity, such as those left by removed bids,
                                // are passed over; any other quantity cell must parse as a number.
                                // A quantity of exactly 0 counts as an up bid.
                                if (Double.parseDouble(String.valueOf(cell.getContents().replace(",", ".")))<0) {
                                    String DOWNData[] = new String[3];
                                    DOWNData[0] = String.valueOf(Hour.getCell(0, r).getContents());
                                    // c is always 1 here, so this fills the quantity slot; each
                                    // row is [column 0 text, quantity, price], with commas turned
                                    // into points in the last two.
                                    DOWNData[c] = String.valueOf(cell.getContents().replace(",", "."));
                                    DOWNData[2] = String.valueOf(Hour.getCell(2, r).getContents().replace(",", "."));

                                    // auxDOWN equals the list size at this point, so adding at
                                    // that index appends.
                                    DOWNHData.add(auxDOWN, DOWNData);

                                    auxDOWN++;

                                } else {

                                    String UPData[] = new String[3];
                                    UPData[0] = String.valueOf(Hour.getCell(0, r).getContents());
                                    UPData[c] = String.valueOf(cell.getContents().replace(",", "."));
                                    UPData[2] = String.valueOf(Hour.getCell(2, r).getContents().replace(",", "."));

                                    UPHData.add(auxUP, UPData);

                                    auxUP++;
                                }

                            }
                        }

                    }

                    // The collected rows are copied into a fresh array sized by the count, then a
                    // new list is swapped in so the next period starts empty; the up side below
                    // does the same.
                    this.DOWNBids = new String[auxDOWN][3];

                    for (int DOWN = 0; DOWN < auxDOWN; DOWN++) {
                        DOWNBids[DOWN] = DOWNHData.get(DOWN);
                    }
                    DOWNHData = new ArrayList<>();

                    this.UPBids = new String[auxUP][3];
                    for (int UP = 0; UP < auxUP; UP++) {
                        UPBids[UP] = UPHData.get(UP);

                    }
                    UPHData = new ArrayList<>();

                    // add(i, ...) inserts at index i and shifts any entry already there one place
                    // later.
                    this.UPHourData.add(i, this.UPBids);

                    this.DOWNHourData.add(i, this.DOWNBids);

                } else {
                    // With no sheet for this period, the same single zero row array is stored in
                    // both the up and down lists.
                    this.UPBids = new String[1][3];

                    UPBids[0][0] = "0";
                    UPBids[0][1] = "0";
                    UPBids[0][2] = "0";

                    this.UPHourData.add(i, this.UPBids);

                    this.DOWNHourData.add(i, this.UPBids);

                }

            }

        } catch (BiffException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs one full settlement: loads needs, band and bids, clears each period, and writes to
     * output a 'Results' sheet with a header row and one row per period. The period count is
     * needs.length / 2. Read and write failures surface as IOException, except workbook format
     * errors in LoadBand and LoadTertiary, which are only printed.
     */
    public void Tertiary_Results(File energy1, File energy2, File power, File market, String output) throws IOException {

        LoadNeeds(energy1, energy2);
        LoadBand(power);
        // needs must be final before this call: LoadBand has just added secondary excess into it,
        // and its length fixes how many periods of bids are read.
        LoadTertiary(needs.length / 2, market);

        double auxPT = 0;
        double auxUp = 0;
        double auxDown = 0;
        double auxUpNew = 0;
        double auxDownNew = 0;

        HSSFWorkbook wb = new HSSFWorkbook();

        HSSFSheet sheet1 = null;

        HSSFRow row = null;
        
        HSSFCell cell00 = null;
        HSSFCell cell01 = null;
        HSSFCell cell02 = null;
        HSSFCell cell03 = null;
        HSSFCell cell04 = null;
        HSSFCell cell05 = null;
        HSSFCell cell06 = null;
        HSSFCell cell07 = null;
        HSSFCell cell08 = null;
        HSSFCell cell09 = null;
        HSSFCell cell10 = null;
        HSSFCell cell11 = null;
        HSSFCell cell12 = null;
        HSSFCell cell13 = null;
        

        sheet1 = wb.createSheet("Results");

        row = sheet1.createRow(0);

        cell00 = row.createCell(0);
        cell00.setCellValue("Period");

        cell01 = row.createCell(1);
        cell01.setCellValue("Up Needs (MWh)");

        cell02 = row.createCell(2);
        cell02.setCellValue("Down Needs (MWh)");

        cell03 = row.createCell(3);
        cell03.setCellValue("Ter Up Price (€/MWh)");

        cell04 = row.createCell(4);
        cell04.setCellValue("Ter Down Price (€/MWh)");

        cell05 = row.createCell(5);
        cell05.setCellValue("Sec. Up (MWh)");

        cell06 = row.createCell(6);
        cell06.setCellValue("Ter. Up (MWh)");

        cell07 = row.createCell(7);
        cell07.setCellValue("Sec. Down (MWh)");

        cell08 = row.createCell(8);
        cell08.setCellValue("Ter. Down (MWh)");

        cell09 = row.createCell(9);
        cell09.setCellValue("Sec Up Price (€/MWh)");

        cell10 = row.createCell(10);
        cell10.setCellValue("Sec Down Price (€/MWh)");

        cell11 = row.createCell(11);
        cell11.setCellValue("Up Penalty (€/MWh)");

        cell12 = row.createCell(12);
        cell12.setCellValue("Down Penalty (€/MWh)");
        
        cell13 = row.createCell(13);
        cell13.setCellValue("DAM Price (€/MWh)");

        // aux2 is the one-based period number for each pass, so aux2 - 1 indexes band, extra and
        // the per-period bid lists, while i indexes needs and Results.
        int aux2 = 0;

        double energyUp = 0;
        double energyDown = 0;

        double levelpriceup = 0;
        double levelpricedown = 0;

        // Placeholder stored for any side that isn't cleared, so Results still gets two entries
        // per period.
        String aux[][] = {{"0", "0", "0"}};

        for (int i = 0; i < needs.length; i += 2) {

            energyUp = 0;
            energyDown = 0;
            levelpriceup = 0;
            levelpricedown = 0;     
            
            aux2++;

            // The up side clears only for a positive need with at least one up bid; otherwise its
            // energy and price stay 0.
            if (needs[i] > 0 && UPHourData.get(aux2 - 1).length > 0) {
                Results.add(i, price_sorting(UPHourData.get(aux2 - 1), needs[i], scheme));
                for (int j = 0; j < Results.get(i).length; j++) {
                    
                    // energyUp is the sum of accepted quantities, which price_sorting caps at the
                    // need.
                    energyUp += Double.valueOf(Results.get(i)[j][1]);
                    if(scheme ==1){
                      levelpriceup +=  Double.valueOf(Results.get(i)[j][1]) * Double.valueOf(Results.get(i)[j][2]);  
                    }
                }
                if(scheme == 1){
                    // The pay-as-bid price is the volume-weighted average: e.g. 25 MWh at 35 and 5
                    // MWh at 40 give (875 + 200) / 30 = 35.83.
                    levelpriceup = round(levelpriceup/energyUp, 2);
                }else{
                    // The marginal price is the last accepted bid's price; price_sorting accepts
                    // bids in price order, so in the example above that is 40.
                    levelpriceup = Double.valueOf(Results.get(i)[Results.get(i).length-1][2]);
                }
                
            } else {
                Results.add(i, aux);
            }
            

            // Down quantities are negative, so energyDown ends negative; in pay-as-bid the
            // negative volume divides out, leaving a positive average price.
            if (needs[i + 1] < 0 && DOWNHourData.get(aux2 - 1).length > 0) {

                Results.add(i + 1, price_sorting(DOWNHourData.get(aux2 - 1), needs[i + 1], scheme));
                for (int j = 0; j < Results.get(i + 1).length; j++) {
                    
                    energyDown += Double.valueOf(Results.get(i + 1)[j][1]);
                    if(scheme ==1){
                      levelpricedown +=  Double.valueOf(Results.get(i + 1)[j][1]) * Double.valueOf(Results.get(i + 1)[j][2]);  
                    }
                }
                
                if(scheme == 1){
                    levelpricedown = round(levelpricedown/energyDown, 2);
                }else{
                    levelpricedown = Double.valueOf(Results.get(i+1)[Results.get(i + 1).length-1][2]);
                }
            } else {
                Results.add(i + 1, aux);
            }
            
            // auxPT, auxUp and auxDown restart at 0 each period, so a period matching none of the
            // three cases below, such as both totals being 0, writes zero penalties under IS 0 or
            // 1.
            auxPT=0;
            auxUp=0;
            auxDown=0;
            
            // Both sides active: each total is tertiary energy plus secondary band, with the up
            // total positive and the down total negative. Each side contributes its price gap to
            // the reference price extra[.][2] times its volume, and auxPT spreads the combined sum
            // over extra[.][0] - extra[.][1].
            if (energyUp + band[aux2 - 1][0] > 0 && energyDown + band[aux2 - 1][2] < 0) {
                
                auxPT = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0] - (extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2]+
                        (levelpriceup-extra[aux2 - 1][2])*energyUp - (extra[aux2 - 1][2]-levelpricedown)*energyDown)
                        /(extra[aux2 - 1][0]-extra[aux2 - 1][1]);
                
                // auxDownNew keeps only the up-side terms divided by -extra[.][1], and auxUpNew
                // only the down-side terms divided by extra[.][0]; these fill columns 11 and 12
                // when IS is 2.
                auxDownNew = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0]+(levelpriceup-extra[aux2 - 1][2])*energyUp)
                            /(-extra[aux2 - 1][1]);
                
                auxUpNew = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2]+(extra[aux2 - 1][2]-levelpricedown)*energyDown)
                            /(extra[aux2 - 1][0]);
                
                // The side with the larger absolute total decides: a larger up total zeroes auxUp
                // and sets auxDown from the up-side terms, while a tie falls to the else branch.
                if (energyUp + band[aux2 - 1][0] > -(energyDown + band[aux2 - 1][2])) {
                    auxUp = 0;
                    // Only the up-side terms whose price is above the reference price are kept; if
                    // either price equals the reference price or neither is above it, auxDown
                    // stays 0.
                    if (levelpriceup>extra[aux2 - 1][2] && band[aux2 - 1][1]>extra[aux2 - 1][2]) {
                        auxDown = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0]+(levelpriceup-extra[aux2 - 1][2])*energyUp)
                            /(-extra[aux2 - 1][1]);
                    }else{
                        if (levelpriceup<extra[aux2 - 1][2] && band[aux2 - 1][1]>extra[aux2 - 1][2]) {
                            auxDown = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0])
                            /(-extra[aux2 - 1][1]);
                        }else
                            if (levelpriceup>extra[aux2 - 1][2] && band[aux2 - 1][1]<extra[aux2 - 1][2]) {
                            auxDown = ((levelpriceup-extra[aux2 - 1][2])*energyUp)
                                /(-extra[aux2 - 1][1]);
                        }
                    }
                }else{
                    auxDown = 0;
                    // Mirror of the up branch: down-side terms count only when their price is
                    // below the reference price, and equal prices or none below leave auxUp at 0.
                    if (levelpricedown<extra[aux2 - 1][2] && band[aux2 - 1][3]<extra[aux2 - 1][2]) {
                        auxUp = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2]+(extra[aux2 - 1][2]-levelpricedown)*energyDown)
                            /(extra[aux2 - 1][0]);
                    }else{
                        if (levelpricedown>extra[aux2 - 1][2] && band[aux2 - 1][3]<extra[aux2 - 1][2]) {
                            auxUp = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2])
                            /(extra[aux2 - 1][0]);
                        }else
                            if (levelpricedown<extra[aux2 - 1][2] && band[aux2 - 1][3]>extra[aux2 - 1][2]) {
                            auxUp = ((extra[aux2 - 1][2]-levelpricedown)*energyDown)
                                /(extra[aux2 - 1][0]);
                        }
                        
                    }                    
                }
                
            }
            
            
            // Up-only case, with the down total exactly 0; auxPT and auxDown keep only up-side
            // terms. E.g. reference 50, band 10 MW at 60, tertiary 20 MWh at 70, extra[.][0] = 5
            // and extra[.][1] = -5: auxPT = (10*10 + 20*20) / 10 = 50, and auxDown = 500 / 5 =
            // 100.
            if(energyUp + band[aux2 - 1][0] > 0 && energyDown + band[aux2-1][2] == 0) {

                auxPT = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0]+(levelpriceup-extra[aux2 - 1][2])*energyUp)
                        /(extra[aux2 - 1][0]-extra[aux2 - 1][1]);
                auxUp = 0;
                auxDownNew = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0]+(levelpriceup-extra[aux2 - 1][2])*energyUp)
                        /(-extra[aux2 - 1][1]);
                if (levelpriceup>extra[aux2 - 1][2] && band[aux2 - 1][1]>extra[aux2 - 1][2]) {
                    auxDown = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0]+(levelpriceup-extra[aux2 - 1][2])*energyUp)
                        /(-extra[aux2 - 1][1]);
                }else{
                    if (levelpriceup<extra[aux2 - 1][2] && band[aux2 - 1][1]>extra[aux2 - 1][2]) {
                        auxDown = ((band[aux2 - 1][1]-extra[aux2 - 1][2])*band[aux2 - 1][0])
                        /(-extra[aux2 - 1][1]);
                    }else
                        if (levelpriceup>extra[aux2 - 1][2] && band[aux2 - 1][1]<extra[aux2 - 1][2]) {
                        auxDown = ((levelpriceup-extra[aux2 - 1][2])*energyUp)
                            /(-extra[aux2 - 1][1]);
                    }
                }
            }

            // Down-only case, with the up total exactly 0; negative volumes times positive price
            // gaps make auxPT's numerator positive when the down prices sit below the reference
            // price.
            if(energyUp + band[aux2 - 1][0] == 0 && energyDown + band[aux2-1][2] < 0) {

                auxPT = (-(extra[aux2 - 1][2]-levelpricedown)*energyDown-
                        (extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2])
                        /(extra[aux2 - 1][0]-extra[aux2 - 1][1]);
                auxDown = 0;
                auxUpNew = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2]+(extra[aux2 - 1][2]-levelpricedown)*energyDown)
                        /(extra[aux2 - 1][0]);
                if (levelpricedown<extra[aux2 - 1][2] && band[aux2 - 1][3]<extra[aux2 - 1][2]) {
                    auxUp = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2]+(extra[aux2 - 1][2]-levelpricedown)*energyDown)
                            /(extra[aux2 - 1][0]);
                }else{
                    if (levelpricedown>extra[aux2 - 1][2] && band[aux2 - 1][3]<extra[aux2 - 1][2]) {
                        auxUp = ((extra[aux2 - 1][2]-band[aux2 - 1][3])*band[aux2 - 1][2])
                        /(extra[aux2 - 1][0]);
                    }else
                        if (levelpricedown<extra[aux2 - 1][2] && band[aux2 - 1][3]>extra[aux2 - 1][2]) {
                        auxUp = ((extra[aux2 - 1][2]-levelpricedown)*energyDown)
                            /(extra[aux2 - 1][0]);
                    }
                }
            }
                

            // The new row index equals the current row count, so rows append after the header;
            // column 0 then gets that count minus the header row, giving period 1 for the first
            // data row.
            row = sheet1.createRow(sheet1.getPhysicalNumberOfRows());
            
            cell00 = row.createCell(0);
            cell00.setCellValue(sheet1.getPhysicalNumberOfRows() - 1);
                       
            cell01 = row.createCell(1);
            cell01.setCellValue(needs[i]);
            
            cell02 = row.createCell(2);
            cell02.setCellValue(needs[i+1]);
            
            cell03 = row.createCell(3);
            cell03.setCellValue(levelpriceup);
            
            cell04 = row.createCell(4);
            cell04.setCellValue(levelpricedown);
            
            cell05 = row.createCell(5);
            cell05.setCellValue(band[aux2 - 1][0]);
            
            cell06 = row.createCell(6);
            cell06.setCellValue(energyUp);
            
            cell07 = row.createCell(7);
            cell07.setCellValue(band[aux2 - 1][2]);
            
            cell08 = row.createCell(8);
            cell08.setCellValue(energyDown);
            
            cell09 = row.createCell(9);
            cell09.setCellValue(band[aux2 - 1][1]);
            
            cell10 = row.createCell(10);
            cell10.setCellValue(band[aux2 - 1][3]);
            
            cell11 = row.createCell(11);
            
            if(IS==0){
                cell11.setCellValue(auxPT);

                cell12 = row.createCell(12);
                cell12.setCellValue(auxPT);
            }
            else if(IS==1){
                cell11.setCellValue(auxUp);

                cell12 = row.createCell(12);
                cell12.setCellValue(auxDown);
            }else if(IS==2){
                cell11.setCellValue(auxUpNew);

                cell12 = row.createCell(12);
                cell12.setCellValue(auxDownNew);
            }
            
            cell13 = row.createCell(13);
            cell13.setCellValue(extra[aux2 - 1][2]);
            
        }

        // The workbook is built wholly in memory and written only after all periods, so a failure
        // inside the loop leaves no output file; an existing file at output is overwritten.
        FileOutputStream fileOut = new FileOutputStream(output);
        wb.write(fileOut);
        fileOut.flush();
        fileOut.close();

        fileOut = null;
        System.gc();

    }

    /**
     * Clears one period's need against its bids and returns the accepted rows in acceptance order,
     * each [label, accepted quantity, price]. The sign of the need selects the side: positive
     * takes the cheapest up bids first, negative takes the highest-priced down bids first. An
     * empty reserve returns null, and the caller checks the length before calling.
     */
    public String[][] price_sorting(String[][] reserve, double hourly_need, int scheme) {

        // Scheme = 0 - Marginal
        //        = 1 - Pay-as-bid
        ArrayList<String[]> HourResults = new ArrayList<>();

        if (reserve.length == 0) {
            return null;
        }

        // New row arrays are built, so marking used bids and trimming quantities in Test leave
        // reserve's rows untouched; whole bids are returned as reserve's own rows, trimmed ones as
        // Test rows.
        String Test[][] = new String[reserve.length][reserve[0].length];
        String Results[][] = null;
        String Band[][] = new String[1][reserve[0].length];

        for (int j = 0; j < reserve.length; j++) {
            for (int i = 0; i < reserve[0].length; i++) {
                Test[j][i] = reserve[j][i];
            }
        }

        // The first pass starts its ceiling at the first bid's price and lowers it as cheaper bids
        // appear, so it ends on the cheapest bid overall; among equal prices the later row wins
        // because of <=.
        double aux = Double.valueOf(reserve[0][2]); //price da primeira oferta
        int ag = 0;

        double energy = 0;

        if (hourly_need > 0) {
            for (int j = 0; j < Test.length; j++) {
                ag = -1;
                for (int i = 0; i < Test.length; i++) {
                    if (Double.valueOf(Test[i][2]) <= aux && energy < hourly_need) {
                        aux = Double.valueOf(Test[i][2]);
                        ag = i;
                    } else if (energy >= hourly_need) {
                        j = Test.length;
                        i = Test.length; //forçar a saida do ciclo
                    }

                }
                // No bid is left at or below the ceiling: the need stays partly uncovered.
                if (ag < 0) {
                    break;
                }
                // After the first pick the ceiling is fixed at 180, so later passes take the
                // cheapest bid priced at or below 180, and used bids marked 1000 fall above it.
                aux = 180;
                // A first bid larger than the whole need is cut down to the need and ends the
                // search.
                if (energy == 0 && Double.valueOf(Test[ag][1]) > hourly_need) {
                    j = Test.length;
                    Test[ag][1] = String.valueOf(hourly_need - energy);
                    HourResults.add(Test[ag]);
                    energy += Double.valueOf(Test[ag][1]);
                } else {
                    // Worked example, need 30 with bids A 10 @ 40, B 25 @ 35 and C 15 @ 50: B is
                    // taken whole (energy 25), then A is cut to 5 and the search ends, giving [B
                    // 25 @ 35, A 5 @ 40].
                    if (energy + (Double.valueOf(Test[ag][1])) < hourly_need) {
                        energy += Double.valueOf(Test[ag][1]);
                        HourResults.add(reserve[ag]);
                         if(energy < hourly_need){Test[ag][2] = "1000";} //This verification is just for the case there are other bids with the same price - Equal prices (Bid order)

                    } else {
                        // Trimmed bid: its quantity becomes the remaining need, so energy lands
                        // exactly on hourly_need.
                        Test[ag][1] = String.valueOf(hourly_need - energy);
                        energy += Double.valueOf(Test[ag][1]);
                        j = Test.length;
                        HourResults.add(Test[ag]);
                    }
                }
            }
            // Results is allocated with two columns, but each slot is then replaced by a whole
            // three-element row.
            Results = new String[HourResults.size()][2];
            for (int j = 0; j < HourResults.size(); j++) {
                Results[j] = HourResults.get(j);
            }

        } else if (hourly_need < 0) {

            for (int j = 0; j < Test.length; j++) {
                ag = -1;
                for (int i = 0; i < Test.length; i++) {
                    // For down, energy counts the absolute volume taken. Bids are picked highest
                    // price first, and a used bid is marked with price -1000.
                    if (Double.valueOf(Test[i][2]) >= aux && energy < -hourly_need) {
                        aux = Double.valueOf(Test[i][2]);
                        ag = i;
                    } else if (energy >= -hourly_need) {
                        j = Test.length;
                        i = Test.length; //forçar a saida do ciclo
                    }
                }
                // No bid is left at or above 0: the need stays partly uncovered.
                if (ag < 0) {
                    break;
                }

                // From the second pass on, only bids priced at or above 0 qualify, highest first,
                // and used bids marked -1000 fall below that.
                aux = 0;
                // Worked example, need -20 with bids X -15 @ 30 and Y -10 @ 25: X is taken whole
                // (energy 15), then Y is cut to -5, giving [X -15 @ 30, Y -5 @ 25] and a total of
                // -20 in the caller.
                if (energy - (Double.valueOf(Test[ag][1])) < -hourly_need) {
                    energy += -(Double.valueOf(Test[ag][1]));
                    HourResults.add(reserve[ag]);
                    
                    if(energy < -hourly_need){Test[ag][2] = "-1000";} //This verification is just for the case there are other bids with the same price - Equal prices (Bid order)

                } else {
                    Test[ag][1] = String.valueOf(-(-hourly_need - energy));
                    // energy ends equal to hourly_need, a negative value, but the search stops
                    // right after, so it is not read again.
                    energy = -energy + Double.valueOf(Test[ag][1]);
                    j = Test.length;
                    HourResults.add(Test[ag]);
                }
            }
            Results = new String[HourResults.size()][2];
            for (int j = 0; j < HourResults.size(); j++) {
                Results[j] = HourResults.get(j);
            }
        } else if (hourly_need == 0) {
            Band[0][0] = "Not used";
            Band[0][1] = "0";
            Band[0][2] = "0";
            HourResults.add(Band[0]);
        }

        return Results;

    }
    
    /**
     * Rounds to the given number of decimals by scaling to a long: 35.8333 with 2 places becomes
     * 3583.33, rounds to 3583, and returns 35.83; negative places throw.
     */
    public static double round(double value, int places) {
    if (places < 0) throw new IllegalArgumentException();

    long factor = (long) Math.pow(10, places);
    value = value * factor;
    long tmp = Math.round(value);
    return (double) tmp / factor;
}
    
    /**
     * Reads the whole file as UTF-8 lines; the constructor picks config values from it by line
     * index.
     */
    private List<String> read(Path path) throws IOException {   
        return Files.readAllLines(path, StandardCharsets.UTF_8);
    } 


}
