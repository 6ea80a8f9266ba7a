/** A plain program: fields, arrays and a static initialiser. */
public class Hello {
    static final int[] squares = {0, 1, 4, 9};
    int count;

    public static void main(String[] args) {
        Hello h = new Hello();
        int[] cells = new int[4];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = squares[i] + i;
            h.count += cells[i];
        }
        // count ends at 20: the squares sum to 14 and the indices to 6.
        System.out.println("Hello " + (args.length > 0 ? args[0] : "world") + " " + h.count);
    }
}
