/*
 * Runs the whole example scenario and checks the workbooks it writes, one job per test. Each test
 * builds a ScenarioRun, which copies the inputs to a temporary folder. Some tests then edit inputs
 * (day-ahead JSON, needs workbooks or sheets) before calling run() with the five settings: type,
 * scheme, procurement, IS and Coupled. After that they read cells from in/ and out/. Because the
 * edits must land before Spine reads the files, the order is always: construct, edit, run, read.
 */
package spine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through new Spine() on the example scenario: three periods, PT pairs G1/G1B and G2/G2B, ES pair E1/E1B. */
class SpineTest {

    /**
     * Day-ahead market price of periods 1 to 3, indexed by period minus one; each run copies it
     * into column 13 of the tertiary output rows.
     */
    static final double[] DAY_AHEAD = {48.5, 52, 45};

    @Test
    void defaultSettingsRunEveryStepForPTAndES(@TempDir Path tmp) throws Exception {
        // Type 60.5, scheme 1, procurement 1, IS 0, uncoupled: every step runs separately for each
        // country.
        ScenarioRun run = new ScenarioRun(tmp).run("60.5 1 1 0 0");
        for (String c : new String[]{"PT", "ES"}) {
            for (int p = 1; p <= 3; p++) {
                // Up band is 1.6·sqrt(10·need + 150²) − 150, rounded to two places; for a need of
                // 400 that is 1.6·162.79 − 150 = 110.46, and the down band is −0.5 times it,
                // −55.23.
                double up = SecondarySep.round(1.6 * Math.sqrt(10 * run.in("SecondaryNeeds" + c + ".xls", p, 1) + 150 * 150) - 150, 2);
                assertEquals(up, run.out("SecondaryOutput" + c + ".xls", p, 1));
                assertEquals(SecondarySep.round(-0.5 * up, 2), run.out("SecondaryOutput" + c + ".xls", p, 2));
                // the energy is contracted up to the need, within the cleared band
                assertEquals(Math.min(run.in("SecondaryENeeds" + c + ".xls", p, 1), run.out("SecondaryOutput" + c + ".xls", p, 3)),
                        run.out("SecondaryEOutput" + c + ".xls", p, 3));
                // Down quantities are negative, so max picks the smaller magnitude: the down need,
                // capped by the cleared down band.
                assertEquals(Math.max(run.in("SecondaryENeeds" + c + ".xls", p, 2), run.out("SecondaryOutput" + c + ".xls", p, 4)),
                        run.out("SecondaryEOutput" + c + ".xls", p, 4));
                assertEquals(DAY_AHEAD[p - 1], run.out("TertiaryOutput" + c + ".xls", p, 13));
            }
            // Row 0 plus one row per period carry a first cell, giving four.
            assertEquals(4, ScenarioRun.rows(run.sheet("out", "TertiaryOutput" + c + ".xls", null)));
        }
        // min(capacity X - traded X, traded X + capacity XB) / 10 for G1 then G2; ES: E1 over 5 bids
        double[][] pt = {{9, 6}, {8, 7}, {10, 5.5}};
        // E1's fifth band bid per period, the ES counterpart of the pt values.
        double[] es = {30, 28, 32};
        for (int p = 1; p <= 3; p++) {
            HSSFSheet s = run.sheet("in", "SecondaryPT.xls", "Period" + p);
            // Ten band bids per unit: rows 0 to 9 are G1 and rows 10 to 19 are G2, so r / 10 picks
            // the column of pt.
            assertEquals(20, ScenarioRun.rows(s));
            for (int r = 0; r < 20; r++) {
                assertEquals(r < 10 ? "G1" : "G2", s.getRow(r).getCell(0).getStringCellValue());
                assertEquals(pt[p - 1][r / 10], s.getRow(r).getCell(1).getNumericCellValue());
                // Integer division steps the price up by one every second bid (rows 0..9 subtract
                // 0,1,1,2,2,3,3,4,4,5); what remains must lie in [10, 20).
                double base = s.getRow(r).getCell(2).getNumericCellValue() - (r % 10 + 1) / 2;
                assertTrue(base >= 10 && base < 20, "band price base " + base);
            }
            s = run.sheet("in", "SecondaryES.xls", "Period" + p);
            assertEquals(5, ScenarioRun.rows(s));
            assertEquals(es[p - 1], s.getRow(4).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void splitDayAheadResultsPriceESFromTheESFile(@TempDir Path tmp) throws Exception {
        // Not run yet, so the day-ahead files can be split before Spine reads them.
        ScenarioRun run = new ScenarioRun(tmp);
        for (int p = 1; p <= 3; p++) {
            Path whole = run.dayAhead(p);
            JSONObject json = new JSONObject(Files.readString(whole));
            JSONArray trades = json.getJSONArray("tradingResults");
            JSONArray ptTrades = new JSONArray();
            JSONArray esTrades = new JSONArray();
            for (int i = 0; i < trades.length(); i++) {
                JSONObject t = trades.getJSONObject(i);
                // Trades of offers whose name starts with E go to the ES file, all others to PT;
                // the whole file itself is never rewritten.
                if (t.getString("offerUUID").startsWith("E")) {
                    // E1 trades 20 more in the ES file
                    if (t.getString("offerUUID").equals("E1")) {
                        t.put("tradedEnergy", t.getDouble("tradedEnergy") + 20);
                    }
                    esTrades.put(t);
                } else {
                    ptTrades.put(t);
                }
            }
            // The country files are named after the whole file with _PT or _ES added. The ES price
            // is 10 higher, so the checks below can tell which file priced each country.
            String base = whole.toString().replace(".json", "");
            Files.writeString(Path.of(base + "_PT.json"), new JSONObject().put("marketPrice", DAY_AHEAD[p - 1]).put("tradingResults", ptTrades).toString());
            Files.writeString(Path.of(base + "_ES.json"), new JSONObject().put("marketPrice", DAY_AHEAD[p - 1] + 10).put("tradingResults", esTrades).toString());
        }
        run.run("60.5 1 1 0 0");
        // period 1: E1 capacity 300, traded 150 + 20
        assertEquals((300 - 170) / 5.0, run.sheet("in", "SecondaryES.xls", "Period1").getRow(0).getCell(1).getNumericCellValue());
        for (int p = 1; p <= 3; p++) {
            assertEquals(DAY_AHEAD[p - 1], run.out("TertiaryOutputPT.xls", p, 13));
            assertEquals(DAY_AHEAD[p - 1] + 10, run.out("TertiaryOutputES.xls", p, 13));
        }
    }

    @Test
    void coupledMarketClearsPTPlusES(@TempDir Path tmp) throws Exception {
        // Coupled = 1 clears one market for PT and ES together.
        ScenarioRun run = new ScenarioRun(tmp).run("60.5 1 1 0 1");
        for (int p = 1; p <= 3; p++) {
            double load = run.in("SecondaryNeedsPT.xls", p, 1) + run.in("SecondaryNeedsES.xls", p, 1);
            // Coupled band uses a factor of 1.2 on the summed need and writes a single
            // SecondaryOutput.xls.
            assertEquals(SecondarySep.round(1.2 * Math.sqrt(10 * load + 150 * 150) - 150, 2), run.out("SecondaryOutput.xls", p, 1));
            // tertiary needs of both countries, plus the secondary energy need left uncontracted
            for (int col = 1; col <= 2; col++) {
                // Column 1 or 2 of SecondaryEOutput is the energy need and column 3 or 4 its
                // contracted part, so their difference is the shortfall passed to the tertiary
                // market.
                double need = run.in("TertiaryNeedsPT.xls", p, col) + run.in("TertiaryNeedsES.xls", p, col)
                        + run.out("SecondaryEOutput.xls", p, col) - run.out("SecondaryEOutput.xls", p, col + 2);
                assertEquals(need, run.out("TertiaryOutput.xls", p, col), 1e-9);
            }
            // The tertiary day-ahead price also appears in column 6 of the secondary energy
            // output.
            assertEquals(run.out("TertiaryOutput.xls", p, 13), run.out("SecondaryEOutput.xls", p, 6));
        }
        // With coupling no per-country band workbook is written.
        assertFalse(run.file("out", "SecondaryOutputPT.xls").exists());
    }

    @Test
    void withoutExecConfigNoStepRuns(@TempDir Path tmp) throws Exception {
        ScenarioRun run = new ScenarioRun(tmp);
        // Without the execution config only Needs workbooks and non-xls files may remain under in/
        // and out/ after the run.
        Files.delete(tmp.resolve("res/exec-config.json"));
        run.run("60.5 1 1 0 0");
        for (String top : new String[]{"in", "out"}) {
            for (File f : tmp.resolve(top).resolve(ScenarioRun.FOLDER).toFile().listFiles()) {
                assertTrue(f.getName().contains("Needs") || !f.getName().endsWith(".xls"), f.getName());
            }
        }
    }

    @Test
    void typeZeroClearsTheSecondaryEnergyMarket(@TempDir Path tmp) throws Exception {
        // Type 0 adds the secondary energy market before the tertiary one.
        ScenarioRun run = new ScenarioRun(tmp).run("0 1 1 0 0");
        // the selected units' energy bids step by a tenth of the day-ahead price: period 1 takes
        // 15 MWh at 48.5, 15 at 53.35 and 10 at 58.2
        double[] price = {52.74, 57.2, 48.49};
        // Each price is the volume-weighted average of the bids taken, rounded to two places:
        // (15·48.5 + 15·53.35 + 10·58.2) / 40 = 2109.75 / 40 = 52.74 for period 1.
        for (int p = 1; p <= 3; p++) {
            assertEquals(run.in("SecondaryENeedsPT.xls", p, 1), run.out("SecondaryEOutputPT.xls", p, 1));
            assertEquals(run.in("SecondaryENeedsPT.xls", p, 1), run.out("SecondaryEOutputPT.xls", p, 3));
            assertEquals(price[p - 1], run.out("SecondaryEOutputPT.xls", p, 5));
        }
        // Energy book sheets are named with a space, "Period 2", unlike the band books' "Period2".
        assertTrue(run.sheet("in", "SecondaryEPT.xls", "Period 2").getRow(0) != null);
        assertEquals(4, ScenarioRun.rows(run.sheet("out", "TertiaryOutputPT.xls", null)));
        // the tertiary units' bids follow the secondary units' bids left in the book
        HSSFSheet book = run.sheet("in", "TertiaryPT.xls", "Period1");
        int n = ScenarioRun.rows(book);
        assertEquals("G1", book.getRow(0).getCell(0).getStringCellValue());
        // T1's bids begin four rows before the end and T2 holds the last row, after all the
        // secondary units' rows.
        assertEquals("T1", book.getRow(n - 4).getCell(0).getStringCellValue());
        assertEquals("T2", book.getRow(n - 1).getCell(0).getStringCellValue());
    }

    @Test
    void typeZeroCoupledAddsPTAndESEnergyNeeds(@TempDir Path tmp) throws Exception {
        ScenarioRun run = new ScenarioRun(tmp);
        // no up band is needed in period 2
        for (String c : new String[]{"PT", "ES"}) {
            // Row 2 column 1 is the period 2 up band need, zeroed in both countries.
            run.set("SecondaryNeeds" + c + ".xls", 2, 1, 0);
        }
        // Type 0, procurement 2, coupled.
        run.run("0 1 2 0 1");
        for (int p = 1; p <= 3; p++) {
            for (int col = 1; col <= 2; col++) {
                assertEquals(run.in("SecondaryENeedsPT.xls", p, col) + run.in("SecondaryENeedsES.xls", p, col),
                        run.out("SecondaryEOutput.xls", p, col));
            }
        }
        // The coupled energy book has a sheet for each period, period 3 included.
        assertTrue(run.sheet("in", "SecondaryE.xls", "Period 3") != null);
        // In period 3 the whole up energy need is contracted.
        assertEquals(run.out("SecondaryEOutput.xls", 3, 1), run.out("SecondaryEOutput.xls", 3, 3));
        assertEquals(4, ScenarioRun.rows(run.sheet("out", "TertiaryOutput.xls", null)));
    }

    @Test
    void hoursWithoutDayAheadResultsGetNoBids(@TempDir Path tmp) throws Exception {
        ScenarioRun run = new ScenarioRun(tmp);
        // Periods 1 and 3 lose their day-ahead results while period 2 keeps its own.
        Files.delete(run.dayAhead(1));
        Files.delete(run.dayAhead(3));
        run.run("60.5 1 1 0 0");
        for (String book : new String[]{"SecondaryPT.xls", "SecondaryES.xls", "TertiaryPT.xls", "TertiaryES.xls"}) {
            // The period sheets still exist, but hold no bid rows.
            assertEquals(0, ScenarioRun.rows(run.sheet("in", book, "Period1")), book);
            assertEquals(0, ScenarioRun.rows(run.sheet("in", book, "Period3")), book);
        }
        assertEquals(20, ScenarioRun.rows(run.sheet("in", "SecondaryPT.xls", "Period2")));
        // Period 3 clears no volume in column 6.
        assertEquals(0, run.out("TertiaryOutputPT.xls", 3, 6));
        assertEquals(DAY_AHEAD[1], run.out("TertiaryOutputPT.xls", 2, 13));
    }

    @Test
    void noBidIsTakenTwice(@TempDir Path tmp) throws Exception {
        ScenarioRun run = new ScenarioRun(tmp);
        // prices times 4: every secondary energy bid and T2's up bids (220) are above 180, and
        // the tertiary needs of period 1 exceed what is bid
        for (int p = 1; p <= 3; p++) {
            Path bids = run.dayAhead(p);
            JSONObject json = new JSONObject(Files.readString(bids));
            json.put("marketPrice", json.getDouble("marketPrice") * 4);
            // Every trade price is scaled with the market price, so the bid ladders keep their
            // shape at four times the level.
            for (Object t : json.getJSONArray("tradingResults")) {
                ((JSONObject) t).put("price", ((JSONObject) t).getDouble("price") * 4);
            }
            Files.writeString(bids, json.toString());
        }
        // Period 1 tertiary needs become 300 up and −400 down, more than the book offers.
        run.set("TertiaryNeedsPT.xls", 1, 1, 300, 1, 2, -400);
        run.run("0 1 2 0 0");
        // from the second pick on only bids at or below 180 are taken: the secondary energy
        // takes its first offer, at the day-ahead price, and the tertiary one of T2's bids
        double need = run.out("SecondaryEOutputPT.xls", 1, 1);
        assertTrue(run.out("SecondaryEOutputPT.xls", 1, 3) < need);
        // 48.5 · 4 = 194: only the first offer is taken, though it lies above 180.
        assertEquals(DAY_AHEAD[0] * 4, run.out("SecondaryEOutputPT.xls", 1, 5));
        assertEquals(20, run.out("TertiaryOutputPT.xls", 1, 6));
        // every down bid of the book, those priced 0 too, once
        double down = 0;
        for (Row r : run.sheet("in", "TertiaryPT.xls", "Period1")) {
            // Rows without a column 1 cell are skipped; zero-priced down bids count as well.
            if (r.getCell(1) != null && r.getCell(1).getNumericCellValue() < 0) {
                down += r.getCell(1).getNumericCellValue();
            }
        }
        // The down volume in column 8 must equal the book's total down bids, each counted once.
        assertEquals(down, run.out("TertiaryOutputPT.xls", 1, 8), 1e-9);
    }

    @Test
    void bandClearingTakesNoBidTwiceAndClearsNothingWithoutASheet(@TempDir Path tmp) throws Exception {
        // A full run first writes the band books that are edited below.
        ScenarioRun run = new ScenarioRun(tmp).run("0 1 2 0 0");
        // G1's first up bid of period 1 at 200; no Period2 sheet
        HSSFSheet book = run.sheet("in", "SecondaryPT.xls", "Period1");
        book.getRow(0).getCell(2).setCellValue(200);
        // Sheet index 1 is the Period2 sheet; the workbook is written back without it.
        book.getWorkbook().removeSheetAt(1);
        run.write(book, "SecondaryPT.xls");
        // Only the band clearing reruns, on the edited book, under the same user.dir switch.
        run.step(() -> new SecondarySep("2026_01_05", ScenarioRun.FOLDER, 3));
        // the up need, 400, is more than the 150 bid: all but the bid at 200
        assertEquals(150 - 9, run.out("SecondaryOutputPT.xls", 1, 3));
        // A period without a sheet clears zero up and zero down.
        assertEquals(0, run.out("SecondaryOutputPT.xls", 2, 3));
        assertEquals(0, run.out("SecondaryOutputPT.xls", 2, 4));
    }

    @Test
    void coupledTertiaryNeedsPassOverABlankPeriodCell(@TempDir Path tmp) throws Exception {
        ScenarioRun run = new ScenarioRun(tmp);
        HSSFSheet needs = run.sheet("in", "TertiaryNeedsES.xls", null);
        // Period 2's first cell of the ES tertiary needs is removed; period 3 must still combine
        // both countries.
        needs.getRow(2).removeCell(needs.getRow(2).getCell(0));
        run.write(needs, "TertiaryNeedsES.xls");
        run.run("60.5 1 1 0 1");
        double need = run.in("TertiaryNeedsPT.xls", 3, 1) + run.in("TertiaryNeedsES.xls", 3, 1)
                + run.out("SecondaryEOutput.xls", 3, 1) - run.out("SecondaryEOutput.xls", 3, 3);
        assertEquals(need, run.out("TertiaryOutput.xls", 3, 1), 1e-9);
        // Period 3 keeps its own day-ahead price despite the blank row above it.
        assertEquals(DAY_AHEAD[2], run.out("TertiaryOutput.xls", 3, 13));
    }
}
