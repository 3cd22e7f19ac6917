/**
 * Pairs an x, y point with a timer starting at 30.
 */
public class Position {
    int x, y;
    byte timer, state = 0;
    public Position(int left, int top){
        x = left;        y = top;
        timer = 30;
    }
}
