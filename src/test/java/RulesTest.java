/*
 * Tests single rules on a fresh level 1 by calling SquadronGame, UnitMover and SaveData directly.
 * It covers line of sight, attack range and cost, unreachable orders, enemy goals, run-length
 * coding and text resources. Game calls go through Phone.run, which runs them on the MIDlet's
 * event thread after the events before them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    @Before
    public void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void moreThanTwoStepsThroughObstaclesBlockTheLineOfSight() throws Exception {
        final SquadronGame game = Phone.newGame();
        final boolean[] clear = new boolean[3];
        Phone.run(() -> {
            // Member 1 aims at slot 4 from open ground, from the corner of wall 6,7 and from
            // behind it.
            game.selectUnit(1);
            game.targetRef = 4;
            clear[0] = game.canAttackFrom(4, 4);
            clear[1] = game.canAttackFrom(5, 7);
            clear[2] = game.canAttackFrom(4, 9);
        });
        assertTrue("open ground", clear[0]);
        assertTrue("the corner of the wall at 6,7", clear[1]);
        assertFalse("through the wall at 6,7", clear[2]);
    }

    @Test
    public void noShotOutOfRangeOrOutOfMoves() throws Exception {
        final SquadronGame game = Phone.newGame();
        final int health = game.units[12][4];
        final int[] moves = new int[3];
        Phone.run(() -> {
            game.selectUnit(1);
            game.accuracy = 100;
            game.targetRef = 4;
            // At range 3 the target is out of reach, so movesLeft keeps the full allowance of
            // field 11.
            game.range = 3;
            game.attack();
            moves[0] = game.movesLeft;
            game.range = 8;
            // One move short of shotCost fires nothing; exactly shotCost fires once and leaves 0.
            game.movesLeft = game.shotCost - 1;
            game.attack();
            moves[1] = game.movesLeft;
            game.movesLeft = game.shotCost;
            game.attack();
            moves[2] = game.movesLeft;
        });
        assertEquals(game.units[11][1], moves[0]);
        assertEquals(game.shotCost - 1, moves[1]);
        assertEquals(0, moves[2]);
        assertEquals(health - game.damage, game.units[12][4]);
    }

    @Test
    public void anOrderToACellThatNoPathReachesLeavesTheMemberWhereItStands() throws Exception {
        SquadronGame game = Phone.newGame();
        // These walls shut in the corner 31,0, so no path reaches it.
        for (int[] wall : new int[][] {{30, 0}, {30, 1}, {31, 1}}) {
            assertEquals(65, game.objectGrid[wall[0]][wall[1]]);
        }
        game.units[5][1] = 120;
        Phone.order(3, 3, 31, 0);
        // The path holds only the start: the member stays at 3,3, pays 5 and keeps id 2 in its
        // cell.
        assertEquals(1, game.pathLength);
        assertEquals(3, game.units[1][1]);
        assertEquals(3, game.units[2][1]);
        assertEquals(120 - 5, game.units[5][1]);
        assertEquals(2, game.objectGrid[3][3]);
    }

    @Test
    public void alertedEnemiesAtTheFarEdgeEachPlanInAZoneAroundTheirOwnGoal() throws Exception {
        final SquadronGame game = Phone.newGame();
        for (int unit = 4; unit <= 6; unit++) {
            game.units[1][unit] = game.mapMaxX;
            game.units[3][unit] = game.mapMaxX;
            game.units[4][unit] = game.units[2][unit];
        }
        Phone.run(() -> {
            game.alerted = true;
            new UnitMover(game).updateUnits();
        });
        // New goals must lie within half a zone of the edge: mapMaxX 31 gives zone 7, so columns
        // 28 to 30 pass.
        int zone = game.mapMaxX / 4;
        for (int unit = 4; unit <= 6; unit++) {
            assertTrue("unit " + unit, game.units[3][unit] >= game.mapMaxX - zone / 2 && game.units[3][unit] < game.mapMaxX);
        }
    }

    @Test
    public void runLengthCodingRoundTripsLongRunsAndSingleBytes() {
        // 300 zeros, a 5, 130 sevens, a 9 and a final 0: runs longer than 127 and single bytes.
        byte[] data = new byte[300 + 1 + 130 + 1 + 1];
        data[300] = 5;
        java.util.Arrays.fill(data, 301, 431, (byte) 7);
        data[431] = 9;
        SaveData storage = new SaveData();
        // The clone keeps data unchanged for the comparison, whatever compressRle does to its
        // argument.
        byte[] packed = storage.compressRle(data.clone());
        assertTrue(packed.length < 20);
        assertArrayEquals(data, storage.decompressRle(packed));
    }

    @Test
    public void readFieldFindsTheFirstAMiddleAndNoMissingField() {
        SaveData storage = new SaveData();
        assertEquals("OUTPOST", storage.readField("ln.png", 0));
        assertEquals("REACTOR", storage.readField("ln.png", 1));
        // Fields count from 0, and a field past the last reads as an empty string.
        assertEquals("", storage.readField("ln.png", 3));
    }

    @Test
    public void aResourceWithoutTheTextHeaderReadsAsEmpty() {
        SaveData storage = new SaveData();
        assertTrue(storage.readText("ln.png").startsWith("OUTPOST="));
        assertEquals("", storage.readText("tp.png"));
    }
}
