/**
 * One step of BattleScreen.markPath's search: a tile, the steps taken to reach it and its
 * distance to the target.
 */
public final class PathNode {
    /**
     * steps counts the moves taken so far; cost is what is left to the target, not a running
     * total.
     */
    public int x, y, steps, cost;

    public PathNode(int x, int y, int steps, int cost) {
        this.x = x;
        this.y = y;
        this.steps = steps;
        this.cost = cost;
    }
}
