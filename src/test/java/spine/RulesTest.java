package spine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings that the steps rest on: scheme, procurement and IS. */
class RulesTest {

    @Test
    void schemeZeroPaysTheMarginalPriceAndOnePaysAsBid(@TempDir Path tmp) throws Exception {
        // period 1 PT tertiary down need -20: T1 bids -15 at 45 and -15 at 22.5, highest price first
        ScenarioRun marginal = new ScenarioRun(tmp.resolve("0")).run("60.5 0 1 0 0");
        assertEquals(22.5, marginal.out("TertiaryOutputPT.xls", 1, 4));
        ScenarioRun payAsBid = new ScenarioRun(tmp.resolve("1")).run("60.5 1 1 0 0");
        // Pay-as-bid averages over the volume taken: (15 * 45 + 5 * 22.5) / 20 = 787.5 / 20 =
        // 39.375 before rounding to two places.
        assertEquals(SecondarySep.round((15 * 45 + 5 * 22.5) / 20, 2), payAsBid.out("TertiaryOutputPT.xls", 1, 4));
        // Column 8 holds the whole -20 that was taken.
        assertEquals(-20, payAsBid.out("TertiaryOutputPT.xls", 1, 8));
    }

    @Test
    void procurementSetsTheBandNeedsAndDownBids(@TempDir Path tmp) throws Exception {
        ScenarioRun symmetric = new ScenarioRun(tmp.resolve("0")).run("60.5 1 0 0 0");
        ScenarioRun given = new ScenarioRun(tmp.resolve("2")).run("60.5 1 2 0 0");
        for (int p = 1; p <= 3; p++) {
            // Procurement 0 is symmetric. A load of 400 gives sqrt(26500) - 150 = 12.79 up and
            // -12.79 down.
            double up = SecondarySep.round(Math.sqrt(10 * symmetric.in("SecondaryNeedsPT.xls", p, 1) + 150 * 150) - 150, 2);
            assertEquals(up, symmetric.out("SecondaryOutputPT.xls", p, 1));
            assertEquals(-up, symmetric.out("SecondaryOutputPT.xls", p, 2));
            // Procurement 2 copies the needs as given: up from column 1 and down from column 3.
            assertEquals(given.in("SecondaryNeedsPT.xls", p, 1), given.out("SecondaryOutputPT.xls", p, 1));
            assertEquals(given.in("SecondaryNeedsPT.xls", p, 3), given.out("SecondaryOutputPT.xls", p, 2));
        }
        // other than procurement 1, each band bid has a down twin: G1 period 1 -9 after 9
        HSSFSheet book = symmetric.sheet("in", "SecondaryPT.xls", "Period1");
        // 40 rows are the 20 band bids that procurement 1 writes, each followed by its down twin.
        assertEquals(40, ScenarioRun.rows(book));
        assertEquals(9, book.getRow(0).getCell(1).getNumericCellValue());
        assertEquals(-9, book.getRow(1).getCell(1).getNumericCellValue());
    }

    @Test
    void isChoosesThePenaltyColumns(@TempDir Path tmp) throws Exception {
        double[][] penalty = new double[3][];
        // After the loop, run is the IS 2 run. Checking penalty[0] against its row assumes the IS
        // setting leaves the cleared volumes and prices unchanged.
        ScenarioRun run = null;
        for (int is = 0; is <= 2; is++) {
            run = new ScenarioRun(tmp.resolve("" + is)).run("60.5 1 1 " + is + " 0");
            penalty[is] = new double[]{run.out("TertiaryOutputPT.xls", 1, 11), run.out("TertiaryOutputPT.xls", 1, 12)};
        }
        // period 1 activates both ways: the costs of each side against the day-ahead price, from
        // the run's own row, divided by the volumes of TertiaryNeedsPT columns 3 and 4
        double[] row = new double[14];
        for (int c = 3; c < 14; c++) {
            row[c] = run.out("TertiaryOutputPT.xls", 1, c);
        }
        // Column 13 holds the day-ahead price.
        double dam = row[13];
        double upCost = (row[9] - dam) * row[5] + (row[3] - dam) * row[6];
        double downCost = (dam - row[10]) * row[7] + (dam - row[4]) * row[8];
        double volUp = run.in("TertiaryNeedsPT.xls", 1, 3), volDown = run.in("TertiaryNeedsPT.xls", 1, 4);
        // IS 0 nets both sides into one penalty, and both columns carry it.
        assertEquals((upCost - downCost) / (volUp - volDown), penalty[0][0], 1e-9);
        assertEquals(penalty[0][0], penalty[0][1]);
        // IS 1: the larger activation, up here, gives the down penalty and the up one is 0
        assertEquals(0, penalty[1][0]);
        assertEquals(upCost / -volDown, penalty[1][1], 1e-9);
        // IS 2: both, unconditionally
        assertEquals(downCost / volUp, penalty[2][0], 1e-9);
        assertEquals(upCost / -volDown, penalty[2][1], 1e-9);
    }
}
