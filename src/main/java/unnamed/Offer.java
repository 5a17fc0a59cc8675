package unnamed;

import java.io.Serializable;

/** One offer row; Serializable so it travels to OfferDetailActivity in an Intent extra. */
public class Offer implements Serializable {
    /**
     * Every field must stay serializable, or passing the offer as an extra fails.
     */
    public int type;
    public String bonus;
    public String offerKey;
    public String brief;
    public String description;
    public String name;
    public String iconUrl;
    public int status;
    public String currency;
}
