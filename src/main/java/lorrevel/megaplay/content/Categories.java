package lorrevel.megaplay.content;

/**
 * Ids of live categories that the app treats apart.
 */
public class Categories {
    /** The adult category, behind the parental PIN; the server gives its category this id. */
    public static final String PARENTAL_ID = "adults";
}
