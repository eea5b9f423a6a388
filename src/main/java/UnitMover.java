import java.util.Random;

public final class UnitMover
{
    public UnitMover(GameState state)
    {      
        this.state = state;
        turnCounter = this.state.pendingCount; 
    }

    /** 
     * Flags a unit by setting its slot 26 entry to 1.
     * @param unit Index of the unit
     */
    final void markDirty(int unit)
    {
        state.unitData[26][unit] = 1;
    }
    private GameState state;
    int turnCounter;
    private Random random = new Random();

    void updateUnits()
    {
        state.pendingCount++;
        int livingCount = 0;
        int automover = 0;
        int manualCount = 0;
        int passiveCount = 0;
        int automoverCount = 0;
        int targeterCount = 0;
        state.unitSelect = 0;
        int automoverPercent = 100;
        int targeterPercent = 100;
        state.unitLevel = 100;
        state.unitDamage = 100;

        for (int unitIndex = 0; unitIndex < state.tileCountMax; unitIndex++){ // For each unit

            // Reset the per-unit slots 20, 21 and 24.
            state.unitData[20][unitIndex] = 0;
            state.unitData[21][unitIndex] = -1;
            state.unitData[24][unitIndex] = -1;

            if ((state.unitData[0][unitIndex] > 0)){ // This unit lives.
                livingCount++;
                // Class 0
                if (((state.unitData[0][unitIndex] > 0) & 
                        (state.unitData[8][unitIndex] == 0))){
                    passiveCount++;
                }
                // Class 1
                if (((state.unitData[0][unitIndex] > 0) & 
                        (state.unitData[8][unitIndex] == 1))){
                    manualCount++;
                }
                // Class 2
                if (((state.unitData[0][unitIndex] > 0) & 
                        (state.unitData[8][unitIndex] == 2))){
                    automoverCount++;
                }

                // Class 2 unit standing on its goal with no target in 0..95
                if ((((state.unitData[0][unitIndex] > 0) & 
                        (state.unitData[8][unitIndex] == 2)) & 
                        ((state.unitData[1][unitIndex] == 
                        state.unitData[3][unitIndex]) & 
                        (state.unitData[2][unitIndex] == 
                        state.unitData[4][unitIndex]) & 
                        (state.unitData[10][unitIndex] >= 0 && state.unitData[10][unitIndex] < 96 ? false : true)))){
                    state.unitSelect++; // At goal
                }
                // Class 2 unit with slot 19 set: reset its goal.
                if ((((state.unitData[0][unitIndex] > 0) & 
                        (state.unitData[8][unitIndex] == 2)) & 
                        (state.unitData[19][unitIndex] != 0))){
                    // The goal becomes the current position.
                    state.unitData[3][unitIndex] =
                        state.unitData[1][unitIndex];
                    state.unitData[4][unitIndex] =
                        state.unitData[2][unitIndex];
                    state.unitData[10][unitIndex] = -1;
                    state.unitData[20][unitIndex] = 0;
                }
            } // end if: this unit lives.
        } // End each: For each unit.


        // Percentages of the living units:
        if (livingCount !=0){
            automover = (100 * passiveCount)/livingCount;
            manualCount = (100 * manualCount)/livingCount;
            state.unitLevel = (100 * automoverCount)/livingCount;
            state.unitDamage = (100 * state.unitSelect)/livingCount;
        } // End if: living units exist.

        // Randomize goals
        int canReachMinX = 0;
        int canReachMinY = 0;
        int canReachMaxX = state.mapMaxX;
        int canReachMaxY = state.mapMaxY;
        if (state.dirty){ // Use a zone a quarter of the map in size
            canReachMaxX = (state.mapMaxX/4);
            canReachMaxY = (state.mapMaxY/4);
        }

        for (int unitIdx = 0; unitIdx < state.tileCountMax; unitIdx++){ // for each unit
            if (((((state.unitData[0][unitIdx] > 0) & 
                    (state.unitData[8][unitIdx] == 2)) & 
                    (state.unitData[20][unitIdx] == 0)) && 
                    (state.isCaptured(unitIdx)))){
                if (state.dirty){ // Center the zone on the current goal.
                    canReachMinX = state.unitData[3][unitIdx] - 
                        (canReachMaxX/2);
                    canReachMinY = state.unitData[4][unitIdx] - 
                        (canReachMaxY/2);
                }

                if (canReachMinX < 0){
                    canReachMinX = 0;
                }
                if (canReachMinY < 0){
                    canReachMinY = 0;
                }
                if ((canReachMinX + canReachMaxX) > state.mapMaxX){
                    canReachMaxX = state.mapMaxX - canReachMinX;
                }
                if ((canReachMinY + canReachMaxY) > state.mapMaxY){
                    canReachMaxY = state.mapMaxY - canReachMinY;
                }

                state.unitData[3][unitIdx] = 
                    canReachMinX + Math.abs(
                    random.nextInt() % canReachMaxX);
                state.unitData[4][unitIdx] = 
                    canReachMinY + Math.abs(
                    random.nextInt() % canReachMaxY);
                state.selectedUnit = unitIdx;
                markDirty(state.selectedUnit);
            }
        } // End each: for each unit.


        /*
         * Assign targets to class 2 units that have reached their goal.
         */
        for (int unitTestIndex = 0; unitTestIndex < state.tileCountMax; 
            unitTestIndex++){ // Loop past each potential target

            if (((((state.unitData[0][unitTestIndex] > 0) & 
                    (state.unitData[8][unitTestIndex] == 2)) & 
                    (state.unitData[20][unitTestIndex] == 
                    0)) && ((state.unitData[1][unitTestIndex] == 
                    state.unitData[3][unitTestIndex]) & 
                    (state.unitData[2][unitTestIndex] == 
                    state.unitData[4][unitTestIndex]) & 
                    (state.unitData[10][unitTestIndex] >= 0 && state.unitData[10][unitTestIndex] < 96 ? false : true)) && 
                    ((state.unitData[21][unitTestIndex] >= 0) & 
                    (state.unitData[21][unitTestIndex] < 
                    state.tileCountMax)))){ // Active, at its goal, with a valid slot 21 index.

                int targetIndex = state.unitData[21][unitTestIndex];
                if (((state.unitData[0][targetIndex] > 0) & 
                        (state.unitData[8][targetIndex] != 2)) && 
                        state.dirty){ // Living target of another class.

                    state.unitData[10][unitTestIndex] = targetIndex;
                    state.selectedUnit = unitTestIndex;
                    markDirty(state.selectedUnit);
                    if (state.isCaptured(state.selectedUnit)){ // Check this unit again.
                        state.unitData[20][state.selectedUnit] = 0;
                        unitTestIndex--;
                    }
                } // end if: possible target.
            } // end if: active and it has reached the goal.
        }
    } // End function: updateUnits

} // End Class: UnitMover
