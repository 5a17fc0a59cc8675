package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The pages of one offer list loaded so far; page -1 means none yet, so the first request asks for page 0. */
public class OfferListData {
    public int type;
    /**
     * The index of the last page loaded; the next request asks for page + 1.
     */
    public int page = -1;
    public int totalPage;
    public String currency;
    /**
     * Starts empty rather than null and grows one page at a time.
     */
    public List<Offer> offers = new ArrayList<Offer>();
}
