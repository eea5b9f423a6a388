import java.util.Random;

/**
 * Advances all units by one turn. A unit is a column of state.units: slot 0 above zero means
 * alive, slot 8 is the class, slots 1 and 2 the position, 3 and 4 the goal, 10 the target, and
 * slot 26 is set by markDirty.
 */
public final class UnitMover
{
    public UnitMover(SquadronGame state)
    {      
        this.state = state;
        // Taken once here. updateUnits moves state.turnNumber but not this copy.
        turnCounter = this.state.turnNumber; 
    }

    /** 
     * Flags a unit by setting its slot 26 entry to 1.
     * @param unit Index of the unit
     */
    final void markDirty(int unit)
    {
        state.units[26][unit] = 1;
    }
    private SquadronGame state;
    int turnCounter;
    private Random random = new Random();

    /**
     * Makes three passes over all units: counting, new random goals for idle class 2 units, then
     * targets for class 2 units at their goal.
     */
    void updateUnits()
    {
        state.turnNumber++;
        int livingCount = 0;
        int passivePercent = 0;
        int manualCount = 0;
        int passiveCount = 0;
        int automoverCount = 0;
        state.enemiesAtGoal = 0;
        state.enemyPercent = 100;
        state.enemiesAtGoalPercent = 100;

        for (int unitIndex = 0; unitIndex < state.unitCapacity; unitIndex++){ // For each unit

            // Reset the per-unit slots 20, 21 and 24.
            state.units[20][unitIndex] = 0;
            // Slot 21 starts each turn at -1, which the last pass skips, since it wants 0 to
            // unitCapacity-1.
            state.units[21][unitIndex] = -1;
            state.units[24][unitIndex] = -1;

            if ((state.units[0][unitIndex] > 0)){ // This unit lives.
                livingCount++;
                // Class 0
                if (((state.units[0][unitIndex] > 0) & 
                        (state.units[8][unitIndex] == 0))){
                    passiveCount++;
                }
                // Class 1
                if (((state.units[0][unitIndex] > 0) & 
                        (state.units[8][unitIndex] == 1))){
                    manualCount++;
                }
                // Class 2
                if (((state.units[0][unitIndex] > 0) & 
                        (state.units[8][unitIndex] == 2))){
                    automoverCount++;
                }

                // Class 2 unit standing on its goal with no target in 0..95
                if ((((state.units[0][unitIndex] > 0) & 
                        (state.units[8][unitIndex] == 2)) & 
                        ((state.units[1][unitIndex] == 
                        state.units[3][unitIndex]) & 
                        (state.units[2][unitIndex] == 
                        state.units[4][unitIndex]) & 
                        (state.units[10][unitIndex] < 0 || state.units[10][unitIndex] >= 96)))){
                    state.enemiesAtGoal++; // At goal
                }
                // Class 2 unit with slot 19 set: reset its goal.
                if ((((state.units[0][unitIndex] > 0) & 
                        (state.units[8][unitIndex] == 2)) & 
                        (state.units[19][unitIndex] != 0))){
                    // The goal becomes the current position.
                    state.units[3][unitIndex] =
                        state.units[1][unitIndex];
                    state.units[4][unitIndex] =
                        state.units[2][unitIndex];
                    // With the goal set to the position and slot 10 cleared, this unit counts as
                    // at its goal in the last pass.
                    state.units[10][unitIndex] = -1;
                    state.units[20][unitIndex] = 0;
                }
            } // end if: this unit lives.
        } // End each: For each unit.


        // Percentages of the living units:
        if (livingCount !=0){
            // Integer division truncates, so 1 of 3 units gives 33. With no living units, the 100
            // set above stays.
            passivePercent = (100 * passiveCount)/livingCount;
            manualCount = (100 * manualCount)/livingCount;
            state.enemyPercent = (100 * automoverCount)/livingCount;
            state.enemiesAtGoalPercent = (100 * state.enemiesAtGoal)/livingCount;
        } // End if: living units exist.

        // Randomize goals
        int canReachMinX = 0;
        int canReachMinY = 0;
        int canReachMaxX = state.mapMaxX;
        int canReachMaxY = state.mapMaxY;
        if (state.alerted){ // Use a zone a quarter of the map in size
            // Each side is a quarter, so mapMaxX 100 gives a zone 25 wide.
            canReachMaxX = (state.mapMaxX/4);
            canReachMaxY = (state.mapMaxY/4);
        }

        for (int unitIdx = 0; unitIdx < state.unitCapacity; unitIdx++){ // for each unit
            if (((((state.units[0][unitIdx] > 0) & 
                    (state.units[8][unitIdx] == 2)) & 
                    (state.units[20][unitIdx] == 0)) && 
                    (state.isIdle(unitIdx)))){
                // This unit's share of the zone, cut at the map's edge
                int zoneWidth = canReachMaxX;
                int zoneHeight = canReachMaxY;
                if (state.alerted){ // Center the zone on the current goal.
                    canReachMinX = state.units[3][unitIdx] - 
                        (canReachMaxX/2);
                    canReachMinY = state.units[4][unitIdx] - 
                        (canReachMaxY/2);
                }

                // Unalerted, the zone is the whole map from 0. Alerted, a goal x of 10 and width
                // 25 gives a start of -2, moved to 0. A start of 90 on a map 100 wide cuts the
                // width to 10.
                if (canReachMinX < 0){
                    canReachMinX = 0;
                }
                if (canReachMinY < 0){
                    canReachMinY = 0;
                }
                if ((canReachMinX + zoneWidth) > state.mapMaxX){
                    zoneWidth = state.mapMaxX - canReachMinX;
                }
                if ((canReachMinY + zoneHeight) > state.mapMaxY){
                    zoneHeight = state.mapMaxY - canReachMinY;
                }

                // nextInt() % zoneWidth lies within plus or minus zoneWidth-1, so the goal falls
                // in [min, min+zoneWidth). A zone width or height of 0 throws ArithmeticException.
                state.units[3][unitIdx] = 
                    canReachMinX + Math.abs(
                    random.nextInt() % zoneWidth);
                state.units[4][unitIdx] = 
                    canReachMinY + Math.abs(
                    random.nextInt() % zoneHeight);
                state.unitIndex = unitIdx;
                markDirty(state.unitIndex);
            }
        } // End each: for each unit.


        /*
         * Assign targets to class 2 units that have reached their goal.
         */
        for (int unitTestIndex = 0; unitTestIndex < state.unitCapacity; 
            unitTestIndex++){ // Loop past each potential target

            if (((((state.units[0][unitTestIndex] > 0) & 
                    (state.units[8][unitTestIndex] == 2)) & 
                    (state.units[20][unitTestIndex] == 
                    0)) && ((state.units[1][unitTestIndex] == 
                    state.units[3][unitTestIndex]) & 
                    (state.units[2][unitTestIndex] == 
                    state.units[4][unitTestIndex]) & 
                    (state.units[10][unitTestIndex] < 0 || state.units[10][unitTestIndex] >= 96)) && 
                    ((state.units[21][unitTestIndex] >= 0) & 
                    (state.units[21][unitTestIndex] < 
                    state.unitCapacity)))){ // Active, at its goal, with a valid slot 21 index.

                int targetIndex = state.units[21][unitTestIndex];
                // Only while alerted, and only a living unit of another class can become the
                // target.
                if (((state.units[0][targetIndex] > 0) & 
                        (state.units[8][targetIndex] != 2)) && 
                        state.alerted){ // Living target of another class.

                    state.units[10][unitTestIndex] = targetIndex;
                    state.unitIndex = unitTestIndex;
                    markDirty(state.unitIndex);
                    if (state.isIdle(state.unitIndex)){ // Check this unit again.
                        state.units[20][state.unitIndex] = 0;
                        // The loop tests this unit again. With slot 10 now set to targetIndex, it
                        // passes the at-goal test again only when targetIndex is 96 or more.
                        unitTestIndex--;
                    }
                } // end if: possible target.
            } // end if: active and it has reached the goal.
        }
    } // End function: updateUnits

} // End Class: UnitMover
