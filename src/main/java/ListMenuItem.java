/**
 * Declares no members; ListMenu keeps arrays of it in cellsA and cellsB.
 */
public class ListMenuItem {
}
