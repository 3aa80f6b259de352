/*
 * Carries one page of list results: the split song rows, the total number of matches and the
 * displayed range.
 */
package melodia.network;

public class ListResponse {

    public String[][] list;
    public int total, from, to;

    public ListResponse(String[][] list, int total, int from, int to) {
        this.list = list;
        this.total = total;
        this.from = from;
        this.to = to;
    }
}
