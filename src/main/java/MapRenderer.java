/**
 * Handles rendering of the radar map: draws terrain, units, the cursor frame,
 * and scroll arrows when the map is larger than the screen.
 * Also contains the grid flood-fill pathfinding for selected units.
 */
public final class MapRenderer {

    /**
     * Shared game state: drawMap reads screen, map and unit data from it and draws into its
     * backGraphics and draw queue, while findPath reads the unit, destination and range and writes
     * the path fields.
     */
    private SquadronGame game;

    // Cache tracking for drawMap optimization (avoids redrawing when nothing changed)
    int lastOffsetX;
    int lastOffsetY;
    int lastCellSize;

    public MapRenderer(SquadronGame game) {
        // Starting at -100 makes the first drawMap call see a change and paint the whole map,
        // since the cell size computed there is at least 2.
        lastOffsetX = -100;
        lastOffsetY = -100;
        lastCellSize = -100;
        this.game = game;
    }

    /**
     * Renders the radar map onto the backBuffer image.
     * The x and y parameters are the cell that the visible window follows.
     */
    final void drawMap(int x, int y) {
        int tileW = 0;
        int tileH = 0;
        int tileColor = 0;
        int drawX = 0;
        int drawY = 0;
        int dimension = game.mapMaxX;
        if (dimension < game.mapMaxY) {
            dimension = game.mapMaxY;
        }

        dimension++;
        int screenSize = game.screenWidth;
        if (screenSize > game.screenHeight) {
            screenSize = game.screenHeight;
        }

        // Cell size at which the whole map fits inside the shorter screen side. Example: screen
        // 176x208, mapMaxX 19, mapMaxY 29 gives dimension 30 and 176 / 30 = 5, so the 20x30 map is
        // drawn as 100x150 pixels.
        int fitCellSize = screenSize / dimension;
        int cellSize;
        if (game.mapToggle) {
            dimension = game.mapMaxX;
            if (dimension < game.mapMaxY) {
                dimension = game.mapMaxY;
            }

            dimension++;
            screenSize = game.screenWidth;
            if (screenSize > game.screenHeight) {
                screenSize = game.screenHeight;
            }

            cellSize = screenSize / dimension;
        } else {
            // Zoomed size: the longer screen side divided by the smaller map extent plus one, so
            // the map fills the screen in its shorter direction and scrolls in the other. In the
            // example, 208 / 20 gives 10.
            dimension = game.mapMaxX;
            screenSize = game.screenWidth;
            if (dimension > game.mapMaxY) {
                dimension = game.mapMaxY;
            }

            dimension++;
            if (screenSize < game.screenHeight) {
                screenSize = game.screenHeight;
            }

            cellSize = screenSize / dimension;
            // When the zoomed size equals the fitted size, the zoomed mode would look the same as
            // the toggled one, so it is made one pixel larger.
            if (cellSize == fitCellSize) {
                cellSize++;
            }
        }

        // A floor of 2 pixels keeps each cell visible on large maps, even if the map then
        // overflows the screen.
        if (cellSize < 2) {
            cellSize = 2;
        }

        // Objects grow with the cell: at cellSize 5 the bonus is 2, so a 1x1 unit is drawn 3x3. At
        // cellSize 2 or 3 the bonus is 0.
        int sizeBonus = cellSize - 3;
        if (sizeBonus < 0) {
            sizeBonus = 0;
        }

        int mapPixelW = cellSize * (game.mapMaxX + 1);
        int mapPixelH = cellSize * (game.mapMaxY + 1);
        // Multiplying and dividing by cellSize leaves game.viewCols as it is. viewPixelW and
        // viewPixelH give the cursor frame's size in pixels.
        int viewCols = game.viewCols * cellSize / cellSize;
        int viewPixelW = viewCols * cellSize;
        int viewRows = game.viewRows * cellSize / cellSize;
        int viewPixelH = viewRows * cellSize;
        // Number of cells that fit on screen, reduced to the map's own cell count when the map at
        // this size is narrower or shorter than the screen.
        int visibleCols = game.screenWidth / cellSize;
        int visibleRows = game.screenHeight / cellSize;
        if (game.screenWidth > mapPixelW) {
            visibleCols = mapPixelW / cellSize;
        }

        if (game.screenHeight > mapPixelH) {
            visibleRows = mapPixelH / cellSize;
        }

        int offsetX = 0;
        int offsetY = 0;
        int windowCols = visibleCols;
        int windowRows = visibleRows;
        // A shift of 36 moves the arrow frame out of its clip, hiding the arrow
        int rightArrowShift = 36;
        int leftArrowShift = 36;
        int downArrowShift = 36;
        int upArrowShift = 36;
        // Largest scroll offsets. The left and up arrows appear once an offset is above 0, and the
        // right and down arrows appear while it is below these values.
        int maxOffsetX = game.mapMaxX - visibleCols;
        int maxOffsetY = game.mapMaxY - visibleRows;
        if (maxOffsetX < 0) {
            maxOffsetX = 0;
        }

        if (maxOffsetY < 0) {
            maxOffsetY = 0;
        }

        // A followed cell in the left or upper half of the map is moved on by one, so the window
        // starts scrolling one cell sooner for it.
        if (x < (game.mapMaxX + 1) / 2) {
            ++x;
        }

        if (y < (game.mapMaxY + 1) / 2) {
            ++y;
        }

        // The window scrolls only once the followed cell passes the column where a full view frame
        // still fits. offsetX puts that cell at screen column windowCols - viewCols, clamped so
        // the last visible column is mapMaxX. Example: visibleCols 17, viewCols 11, mapMaxX 19, x
        // 10: offsetX would be 4, but 4 + 16 exceeds 19, so it becomes 3.
        if (x > windowCols - viewCols) {
            if (visibleCols - 1 + x - (windowCols - viewCols) <= game.mapMaxX) {
                offsetX = x - (windowCols - viewCols);
            } else {
                offsetX = game.mapMaxX - (visibleCols - 1);
            }
        }

        if (y > windowRows - viewRows) {
            if (visibleRows - 1 + y - (windowRows - viewRows) <= game.mapMaxY) {
                offsetY = y - (windowRows - viewRows);
            } else {
                offsetY = game.mapMaxY - (visibleRows - 1);
            }
        }

        // Each arrow becomes visible only in a direction where more of the map lies off screen.
        if (offsetX > 0) {
            leftArrowShift = 0;
        }

        if (offsetY > 0) {
            upArrowShift = 0;
        }

        if (offsetX < maxOffsetX) {
            rightArrowShift = 0;
        }

        if (offsetY < maxOffsetY) {
            downArrowShift = 0;
        }

        // Each arrow is a region of image 1. These pairs give that region's top-left inside the
        // image: 7x11 regions for left and right, and 11x7 regions for up and down.
        int rightFrameX = 0 + rightArrowShift;
        int rightFrameY = 16;
        int arrowLength = 7;
        int arrowWidth = 11;
        int leftFrameX = 7 + leftArrowShift;
        int leftFrameY = 16;
        int downFrameX = 14 + downArrowShift;
        int downFrameY = 18;
        int upFrameX = 25 + upArrowShift;
        int upFrameY = 18;
        // Repaints into backGraphics only when the scroll offset or cell size changed since the
        // last call. Otherwise the earlier drawing is kept, and only the commands queued at the
        // end are issued again.
        if (offsetX != lastOffsetX || offsetY != lastOffsetY || cellSize != lastCellSize) {
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
            lastCellSize = cellSize;
            game.backGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            game.backGraphics.setColor(0, 0, 0);
            // Black clears the whole screen first, then the map area, which can be smaller than
            // the screen, is filled light gray.
            game.backGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
            game.backGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            game.backGraphics.setColor(240, 240, 240);
            game.backGraphics.fillRect(0, 0, mapPixelW, mapPixelH);
            game.backGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);

            // Cells are drawn row by row, with drawX and drawY holding each cell's top-left pixel.
            for (int row = 0; row < visibleRows; ++row) {
                for (int col = 0; col < visibleCols; ++col) {
                    int mapX = col + offsetX;
                    int mapY = row + offsetY;
                    byte tile = 0;
                    // The bitwise & evaluates every test, but the grid is read only when all of
                    // them hold. Cells outside the map keep tile 0 and are left blank.
                    if (mapX >= 0 & mapX <= game.mapMaxX & mapY >= 0 & mapY <= game.mapMaxY) {
                        tile = game.objectGrid[mapX][mapY];
                    }

                    if (tile > 0) {
                        // Tile values 1 to unitCapacity refer to unit index tile-1, whose width,
                        // height and color code come from rows 6, 7 and 8 of units.
                        if (tile > 0 & tile - 1 < game.unitCapacity) {
                            tileW = Math.abs(game.units[6][tile - 1]);
                            tileH = Math.abs(game.units[7][tile - 1]);
                            tileColor = game.units[8][tile - 1];
                            // Units with color code 2 whose units[18] entry is below 1 are not
                            // drawn. drawX still advances, so later cells in the row keep their
                            // positions.
                            if (tileColor == 2 & game.units[18][tile - 1] < 1) {
                                drawX += cellSize;
                                continue;
                            }
                        }

                        // Values of 64 and above draw a 3x3 square in color 0. The values 112 and
                        // 114, which updateTileFlags stores for terrain 111 and 113, then switch
                        // to color 3.
                        if (tile >= 64) {
                            tileW = 3;
                            tileH = 3;
                            tileColor = 0;
                        }

                        if (tile == 112 || tile == 114) {
                            tileColor = 3;
                        }

                        // Sizes grow by sizeBonus, a size of 1 is raised to 2, and no size exceeds
                        // one cell. As a result, objects in neighbouring cells never overlap.
                        tileW += sizeBonus;
                        tileH += sizeBonus;
                        if (tileW == 1) {
                            tileW = 2;
                        }

                        if (tileH == 1) {
                            tileH = 2;
                        }

                        if (tileW > cellSize) {
                            tileW = cellSize;
                        }

                        if (tileH > cellSize) {
                            tileH = cellSize;
                        }

                        // Color codes: 0 is dark gray, 1 red, 2 blue and 3 light gray. Any other
                        // code keeps the color last set.
                        switch (tileColor) {
                            case 0:
                                game.backGraphics.setColor(100, 100, 100);
                                break;
                            case 1:
                                game.backGraphics.setColor(255, 0, 0);
                                break;
                            case 2:
                                game.backGraphics.setColor(0, 0, 255);
                                break;
                            case 3:
                                game.backGraphics.setColor(160, 160, 160);
                        }

                        // Each object is filled from its cell's top-left corner.
                        game.backGraphics.fillRect(drawX, drawY, tileW, tileH);
                    }

                    drawX += cellSize;
                }

                drawX = 0;
                drawY += cellSize;
            }

            // Arrows are drawn only on an axis where the map at this cell size is larger than the
            // screen. Each setClip limits drawing to one arrow box at the screen edge.
            // drawImageNow with anchor 20 (TOP|LEFT) then offsets image 1 so that the chosen
            // region lands inside that box.
            if (mapPixelW > game.screenWidth) {
                game.backGraphics.setClip(game.screenWidth - arrowLength, game.screenHeight / 2 - arrowWidth / 2, arrowLength, arrowWidth);
                game.drawImageNow(1, game.screenWidth - arrowLength - rightFrameX, game.screenHeight / 2 - arrowWidth / 2 - rightFrameY, 20);
                game.backGraphics.setClip(0, game.screenHeight / 2 - arrowWidth / 2, arrowLength, arrowWidth);
                game.drawImageNow(1, 0 - leftFrameX, game.screenHeight / 2 - arrowWidth / 2 - leftFrameY, 20);
            }

            if (mapPixelH > game.screenHeight) {
                game.backGraphics.setClip(game.screenWidth / 2 - arrowWidth / 2, 0, arrowWidth, arrowLength);
                game.drawImageNow(1, game.screenWidth / 2 - arrowWidth / 2 - upFrameX, 0 - upFrameY, 20);
                game.backGraphics.setClip(game.screenWidth / 2 - arrowWidth / 2, game.screenHeight - arrowLength, 11, 7);
                game.drawImageNow(1, game.screenWidth / 2 - arrowWidth / 2 - downFrameX, game.screenHeight - arrowLength - downFrameY, 20);
            }

            // The clip is restored to the full screen for any later drawing.
            game.backGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        }

        int frameShiftX = 0;
        int frameShiftY = 0;
        --x;
        --y;
        // If a frame starting at x would run past the visible columns or rows, it is pulled back
        // by the overflow. Example: windowCols 17, viewCols 11, x 9 gives a shift of 3, so the
        // frame starts at column 6, the same screen column where the scrolled window placed the
        // followed cell.
        if (x + viewCols > windowCols) {
            frameShiftX = x + viewCols - windowCols;
        }

        if (y + viewRows > windowRows) {
            frameShiftY = y + viewRows - windowRows;
        }

        // Queued on every call, whether or not the map was repainted: image 10 at the origin, then
        // a black rectangle one pixel down and right, with a green one of the same viewPixelW by
        // viewPixelH size on top, giving the frame a dark edge.
        game.queueClip(0, 0, game.screenWidth, game.screenHeight);
        game.queueImage(10, 0, 0, 20);
        game.queueColor(0, 0, 0);
        game.queueRect((x - frameShiftX) * cellSize + 1, (y - frameShiftY) * cellSize + 1, viewPixelW, viewPixelH);
        game.queueColor(0, 255, 0);
        game.queueRect((x - frameShiftX) * cellSize, (y - frameShiftY) * cellSize, viewPixelW, viewPixelH);

    }

    /**
     * Flood-fill pathfinding: fills a cost grid outward from the destination,
     * then walks from the moving unit toward lower costs. Stores the path in
     * pathCols[]/pathRows[] arrays for the movement state machine to follow.
     */
    void findPath() {
        // Reads posCol and posRow (the unit), pathGoalX and pathGoalY (the destination), targetRef
        // and range from game. Writes pathCols, pathRows, pathLength and the straight-line
        // stepping state.
        game.lineStep = 0;

        // Cost grid: 127=blocked/border, 126=free, 125=walk start (unit),
        // other values=steps from the destination area
        int[][] costs = new int[game.mapMaxX + 3][game.mapMaxY + 3];
        // Walk position = the moving unit (converted to 1-based for iteration)
        int curX = game.posCol + 1;
        int curY = game.posRow + 1;
        // lineStart is the origin of the straight line the walk follows toward the target. It
        // moves to the current cell whenever the line is restarted.
        int lineStartX = curX;
        int lineStartY = curY;
        // Target = destination (converted to 1-based)
        int targetX = game.pathGoalX + 1;
        int targetY = game.pathGoalY + 1;
        // step carries over between phases: the seeding loops leave it at the last ring they
        // tried, and the expansion resumes from that value. reachable becomes 1 once the
        // attack-range seeding marks a cell.
        int step = 0;
        int reachable = 0;

        // Initialize all cells as blocked (127)
        for (int row = 0; row <= game.mapMaxY + 2; ++row) {
            // The array is two cells larger than the map on each axis, so index 0 and index
            // mapMax+2 form a border that stays 127. Because of this border, the one-cell
            // neighbour lookups below never leave the array.
            for (int col = 0; col <= game.mapMaxX + 2; ++col) {
                costs[col][row] = 127;
            }
        }

        // Mark all empty (passable) tiles as 126
        for (int row = 1; row <= game.mapMaxY + 1; ++row) {
            for (int col = 1; col <= game.mapMaxX + 1; ++col) {
                // game methods take 0-based map coordinates, hence every call below subtracts 1
                // from the grid indices.
                if (game.isFree(col - 1, row - 1)) {
                    costs[col][row] = 126;
                }
            }
        }

        // Mark current position as 125 (walk start)
        costs[game.posCol + 1][game.posRow + 1] = 125;

        // With a unit under the cursor, seed the free cells within range of the destination
        if (game.targetRef >= 0 & game.targetRef < game.unitCapacity) {
            // Rings grow by one per round and stop at the first round that marks any cell. A cell
            // qualifies if it is free, lies within step of the destination, and canAttackFrom
            // holds there. step runs from 1 up to range + 1, so with range 2 at most three rounds
            // run.
            int goalX = game.pathGoalX + 1;
            int goalY = game.pathGoalY + 1;
            while (step <= game.range & reachable == 0) {
                ++step;

                for (int row = 1; row <= game.mapMaxY + 1; ++row) {
                    for (int col = 1; col <= game.mapMaxX + 1; ++col) {
                        if (costs[col][row] == 126
                                && (game.distance(Math.abs(col - goalX), Math.abs(row - goalY)) <= step && game.canAttackFrom(col - 1, row - 1))) {
                            costs[col][row] = step;
                            reachable = 1;
                        }
                    }
                }
            }
        }

        // A free destination becomes the 0-cost seed. Otherwise, when targetRef holds no unit
        // index or no cell was marked in range, the free cells nearest the destination are seeded
        // instead.
        if (costs[game.pathGoalX + 1][game.pathGoalY + 1] == 126) {
            costs[game.pathGoalX + 1][game.pathGoalY + 1] = 0;
        } else if (game.targetRef < 0 || game.targetRef >= 96 || reachable == 0) {
            // Destination is not free: seed the free cells nearest to it
            int goalX = game.pathGoalX + 1;
            int goalY = game.pathGoalY + 1;
            int found = 0;
            // Rings widen until some free cell is marked or step reaches the distance from the
            // unit to the destination.
            int distance = game.distance(Math.abs(game.pathGoalX - game.posCol), Math.abs(game.pathGoalY - game.posRow));

            while (step < distance & found == 0) {
                ++step;

                for (int row = 1; row <= game.mapMaxY + 1; ++row) {
                    for (int col = 1; col <= game.mapMaxX + 1; ++col) {
                        if (costs[col][row] == 126 && game.distance(Math.abs(col - goalX), Math.abs(row - goalY)) <= step) {
                            costs[col][row] = step;
                            found = 1;
                        }
                    }
                }
            }
        }

        // Expand the grid one step at a time until the walk start is touched
        // or no cell was marked.
        int arrived = 0;
        // The wave turns the free neighbours of every cell at cost step into step+1, one step per
        // pass. The loop runs only while step is at most 100, which is below the 125 to 127
        // markers, so markers are never expanded.
        while (step <= 100) {
            int marked = 0;

            for (int row = 1; row <= game.mapMaxY + 1; ++row) {
                for (int col = 1; col <= game.mapMaxX + 1; ++col) {
                    if (costs[col][row] == step) {
                        // Mark all 8 neighbors
                        if (costs[col + 1][row + 1] == 126) {
                            costs[col + 1][row + 1] = step + 1;
                        }

                        if (costs[col - 1][row + 1] == 126) {
                            costs[col - 1][row + 1] = step + 1;
                        }

                        if (costs[col - 1][row - 1] == 126) {
                            costs[col - 1][row - 1] = step + 1;
                        }

                        if (costs[col + 1][row - 1] == 126) {
                            costs[col + 1][row - 1] = step + 1;
                        }

                        if (costs[col + 1][row] == 126) {
                            costs[col + 1][row] = step + 1;
                        }

                        if (costs[col][row + 1] == 126) {
                            costs[col][row + 1] = step + 1;
                        }

                        if (costs[col - 1][row] == 126) {
                            costs[col - 1][row] = step + 1;
                        }

                        if (costs[col][row - 1] == 126) {
                            costs[col][row - 1] = step + 1;
                        }

                        // A pass with no cell at this step means the wave cannot grow further,
                        // because every step+1 cell comes from a step cell.
                        marked = 1;
                        // Check if the walk start is a neighbor
                        if (costs[col + 1][row + 1] == 125) arrived = 1;
                        if (costs[col - 1][row + 1] == 125) arrived = 1;
                        if (costs[col - 1][row - 1] == 125) arrived = 1;
                        if (costs[col + 1][row - 1] == 125) arrived = 1;
                        if (costs[col + 1][row] == 125) arrived = 1;
                        if (costs[col][row + 1] == 125) arrived = 1;
                        if (costs[col - 1][row] == 125) arrived = 1;
                        if (costs[col][row - 1] == 125) arrived = 1;
                    }

                    // The scan stops mid-pass as soon as the walk start is adjacent, so any cells
                    // later in this pass are not expanded and their neighbours keep 126.
                    if (arrived != 0) {
                        break;
                    }
                }

                if (arrived != 0) {
                    break;
                }
            }

            ++step;
            if (arrived != 0 || marked == 0) {
                break;
            }
        }

        // Walk from the unit toward lower costs, building pathCols[]/pathRows[]
        // for the state machine.
        int pathIndex = 0;
        // bestCost persists across walk steps and only ever decreases, so each move must reach a
        // cell lower than any seen before. Its start of 110 lies below the 125 to 127 markers, so
        // those cells are never chosen by cost.
        int bestCost = 110;
        int onLine = 0;
        game.lineStep = 0;

        // Each iteration records the current cell, then moves to one neighbour. The walk ends at
        // the target, at a cell where canAttackFrom holds, when no neighbour qualifies, on leaving
        // the map, on reaching a goal cell, or after maxPathLength cells.
        while (pathIndex < game.maxPathLength) {
            // Record current position in path
            game.pathCols[pathIndex] = (byte)(curX - 1);
            game.pathRows[pathIndex] = (byte)(curY - 1);
            ++pathIndex;
            int dirX = 0;
            int dirY = 0;
            // At this point dirX and dirY are only the signs toward the target, used for the
            // arrival test.
            if (targetX > curX) {
                dirX = 1;
            }

            if (targetX < curX) {
                dirX = -1;
            }

            if (targetY > curY) {
                dirY = 1;
            }

            if (targetY < curY) {
                dirY = -1;
            }

            // Arrived at destination?
            if ((dirX == 0 & dirY == 0) || game.canAttackFrom(curX - 1, curY - 1)) {
                break;
            }

            // If the previous move left the line, lineStep is cleared so the line restarts from
            // the current cell. While moves stay on the line, stepLine keeps advancing the same
            // line from lineStart.
            if (onLine == 0) {
                game.lineStep = 0;
            }

            if (game.lineStep == 0) {
                lineStartX = curX;
                lineStartY = curY;
            }

            // Step along the straight line from lineStart to the target until it leaves this cell
            game.linePosX = curX;
            game.linePosY = curY;
            // stepLine is called until game.linePosX and game.linePosY leave the current cell,
            // which yields the next cell on the line toward the target.
            while (game.linePosX == curX & game.linePosY == curY) {
                game.stepLine(lineStartX, lineStartY, targetX, targetY);
            }

            // The step is reduced to -1, 0 or 1 per axis. If the line gave no movement, the plain
            // direction toward the target is used instead.
            dirX = game.linePosX - curX;
            dirY = game.linePosY - curY;
            if (dirX < 0) {
                dirX = -1;
            }

            if (dirX > 0) {
                dirX = 1;
            }

            if (dirY < 0) {
                dirY = -1;
            }

            if (dirY > 0) {
                dirY = 1;
            }

            if (dirX == 0 & dirY == 0) {
                if (targetX > curX) {
                    dirX = 1;
                }

                if (targetX < curX) {
                    dirX = -1;
                }

                if (targetY > curY) {
                    dirY = 1;
                }

                if (targetY < curY) {
                    dirY = -1;
                }
            }

            // The first pass finds the lowest cost among the eight neighbours, in preference
            // order: along the line, the two cells beside that direction, the two perpendicular
            // cells, the two behind-beside cells, then straight back. onLine notes that the line
            // cell itself was lower.
            int noLowerCost = 1;
            onLine = 0;
            if (costs[curX + dirX][curY + dirY] < bestCost) {
                bestCost = costs[curX + dirX][curY + dirY];
                noLowerCost = 0;
                onLine = 1;
            }

            // For a diagonal direction, the cells beside it are its two axis components. For a
            // straight direction, adding plus or minus dirY and dirX gives the two diagonals
            // ahead; for example, dirX 1, dirY 0 checks (curX+1, curY+1) and (curX+1, curY-1).
            if (dirX != 0 & dirY != 0) {
                if (costs[curX + dirX][curY] < bestCost) {
                    bestCost = costs[curX + dirX][curY];
                    noLowerCost = 0;
                }

                if (costs[curX][curY + dirY] < bestCost) {
                    bestCost = costs[curX][curY + dirY];
                    noLowerCost = 0;
                }
            } else {
                if (costs[curX + dirX + dirY][curY + dirY + dirX] < bestCost) {
                    bestCost = costs[curX + dirX + dirY][curY + dirY + dirX];
                    noLowerCost = 0;
                }

                if (costs[curX + dirX - dirY][curY + dirY - dirX] < bestCost) {
                    bestCost = costs[curX + dirX - dirY][curY + dirY - dirX];
                    noLowerCost = 0;
                }
            }

            // (dirY, -dirX) and (-dirY, dirX) are the direction turned 90 degrees each way. For
            // dirX 1, dirY 0, these are the cells directly above and below.
            if (costs[curX + dirY][curY - dirX] < bestCost) {
                bestCost = costs[curX + dirY][curY - dirX];
                noLowerCost = 0;
            }

            if (costs[curX - dirY][curY + dirX] < bestCost) {
                bestCost = costs[curX - dirY][curY + dirX];
                noLowerCost = 0;
            }

            if (dirX != 0 & dirY != 0) {
                if (costs[curX - dirX][curY] < bestCost) {
                    bestCost = costs[curX - dirX][curY];
                    noLowerCost = 0;
                }

                if (costs[curX][curY - dirY] < bestCost) {
                    bestCost = costs[curX][curY - dirY];
                    noLowerCost = 0;
                }
            } else {
                if (costs[curX - dirX - dirY][curY - dirY - dirX] < bestCost) {
                    bestCost = costs[curX - dirX - dirY][curY - dirY - dirX];
                    noLowerCost = 0;
                }

                if (costs[curX - dirX + dirY][curY - dirY + dirX] < bestCost) {
                    bestCost = costs[curX - dirX + dirY][curY - dirY + dirX];
                    noLowerCost = 0;
                }
            }

            if (costs[curX - dirX][curY - dirY] < bestCost) {
                bestCost = costs[curX - dirX][curY - dirY];
                noLowerCost = 0;
            }

            // When nothing is lower, bestCost-1 matches no neighbour, because all of them are at
            // or above the old best. Only a neighbour that isGoal accepts can then be taken;
            // otherwise pending stays set and the walk ends.
            if (noLowerCost != 0) {
                --bestCost;
            }

            // Move to the first neighbor with the best cost, preferring the line direction
            int pending = 1;
            // The second pass moves to the first neighbour, in the same order, whose cost equals
            // bestCost or that isGoal accepts. pending ensures that only one move is made.
            if (pending != 0 && (costs[curX + dirX][curY + dirY] == bestCost || game.isGoal(curX + dirX - 1, curY + dirY - 1))) {
                curX += dirX;
                curY += dirY;
                pending = 0;
                onLine = 1;
            }

            if (pending != 0) {
                if (dirX != 0 && dirY != 0) {
                    if (pending != 0 && (costs[curX + dirX][curY] == bestCost || game.isGoal(curX + dirX - 1, curY - 1))) {
                        curX += dirX;
                        pending = 0;
                    }

                    if (pending != 0 && (costs[curX][curY + dirY] == bestCost || game.isGoal(curX - 1, curY + dirY - 1))) {
                        curY += dirY;
                        pending = 0;
                    }
                } else {
                    if (pending != 0 && (costs[curX + dirX + dirY][curY + dirY + dirX] == bestCost || game.isGoal(curX + dirX + dirY - 1, curY + dirY + dirX - 1))) {
                        curX = curX + dirX + dirY;
                        curY = curY + dirY + dirX;
                        pending = 0;
                    }

                    if (pending != 0 && (costs[curX + dirX - dirY][curY + dirY - dirX] == bestCost || game.isGoal(curX + dirX - dirY - 1, curY + dirY - dirX - 1))) {
                        curX = curX + dirX - dirY;
                        curY = curY + dirY - dirX;
                        pending = 0;
                    }
                }
            }

            if (pending != 0 && (costs[curX + dirY][curY - dirX] == bestCost || game.isGoal(curX + dirY - 1, curY - dirX - 1))) {
                curX += dirY;
                curY -= dirX;
                pending = 0;
            }

            if (pending != 0 && (costs[curX - dirY][curY + dirX] == bestCost || game.isGoal(curX - dirY - 1, curY + dirX - 1))) {
                curX -= dirY;
                curY += dirX;
                pending = 0;
            }

            if (pending != 0) {
                if (dirX != 0 && dirY != 0) {
                    if (pending != 0 && (costs[curX - dirX][curY] == bestCost || game.isGoal(curX - dirX - 1, curY - 1))) {
                        curX -= dirX;
                        pending = 0;
                    }

                    if (pending != 0 && (costs[curX][curY - dirY] == bestCost || game.isGoal(curX - 1, curY - dirY - 1))) {
                        curY -= dirY;
                        pending = 0;
                    }
                } else {
                    if (pending != 0 && (costs[curX - dirX - dirY][curY - dirY - dirX] == bestCost || game.isGoal(curX - dirX - dirY - 1, curY - dirY - dirX - 1))) {
                        curX = curX - dirX - dirY;
                        curY = curY - dirY - dirX;
                        pending = 0;
                    }

                    if (pending != 0 && (costs[curX - dirX + dirY][curY - dirY + dirX] == bestCost || game.isGoal(curX - dirX + dirY - 1, curY - dirY + dirX - 1))) {
                        curX = curX - dirX + dirY;
                        curY = curY - dirY + dirX;
                        pending = 0;
                    }
                }
            }

            if (pending != 0 && (costs[curX - dirX][curY - dirY] == bestCost || game.isGoal(curX - dirX - 1, curY - dirY - 1))) {
                curX -= dirX;
                curY -= dirY;
                pending = 0;
            }

            // Leaving the 1-based map range or finding no move ends the walk at the last recorded
            // cell.
            if (curX < 1 || curX > game.mapMaxX + 1 || curY < 1 || curY > game.mapMaxY + 1 || pending != 0) {
                break;
            }

            // A goal cell is added as the last entry when room remains.
            if (pathIndex < game.maxPathLength && game.isGoal(curX - 1, curY - 1)) {
                game.pathCols[pathIndex] = (byte)(curX - 1);
                game.pathRows[pathIndex] = (byte)(curY - 1);
                ++pathIndex;
                break;
            }
        }

        // pathLength counts the recorded cells. A copy is also stored at pathCols[maxPathLength],
        // so pathCols needs maxPathLength + 1 entries, and as a byte that copy keeps lengths up to
        // 127 unchanged.
        game.pathLength = pathIndex;
        game.pathCols[game.maxPathLength] = (byte)game.pathLength;
    }

    /**
     * Scans every cell whose terrain is 111 or 113. Without reset, such a cell with no unit on it
     * gets objectGrid value terrain+1 (112 or 114), or 0 when a unit stands on any of its eight
     * neighbours; drawMap paints 112 and 114 light gray. With reset, objectGrid values of 32 or
     * more on those cells are cleared to 0.
     */
    final void updateTileFlags(boolean reset) {
        for (int row = 0; row <= game.mapMaxY; ++row) {
            for (int col = 0; col <= game.mapMaxX; ++col) {
                byte terrain = game.terrainGrid[col][row];
                if (terrain == 111 || terrain == 113) {
                    if (!reset) {
                        // Set when a unit stands on one of the eight neighbor cells
                        int occupiedNearby = 0;

                        for (int dy = 0; dy < 3; ++dy) {
                            for (int dx = 0; dx < 3; ++dx) {
                                int nearX = col + (dx - 1);
                                int nearY = row + (dy - 1);
                                if (!(nearX == col & nearY == row)) {
                                    // A neighbour outside the objectGrid array throws an index
                                    // exception, which the catch skips, so edge cells test only
                                    // the neighbours that exist.
                                    try {
                                        int unitIndex = game.objectGrid[nearX][nearY] - 1;
                                        // Once occupiedNearby is 1 it stays 1. Otherwise it
                                        // becomes 1 when this neighbour holds a unit index,
                                        // meaning an objectGrid value from 1 to unitCapacity.
                                        occupiedNearby = occupiedNearby == 0 && !(unitIndex >= 0 & unitIndex < game.unitCapacity) ? 0 : 1;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }

                        // A cell with a unit on it is left untouched, so the unit's entry is kept.
                        int ownIndex = game.objectGrid[col][row] - 1;
                        if (ownIndex >= 0 && ownIndex < game.unitCapacity) {
                            continue;
                        }

                        int value;
                        if (occupiedNearby != 0) {
                            value = 0;
                        } else {
                            value = terrain + 1;
                        }

                        game.objectGrid[col][row] = (byte)value;
                        continue;
                    }

                    // Values of 32 and above, including 112 and 114, are cleared, while smaller
                    // values remain.
                    if (game.objectGrid[col][row] >= 32) {
                        game.objectGrid[col][row] = 0;
                    }
                }
            }
        }

    }

}
