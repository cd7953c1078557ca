package no.zenriro.hvrc.create.layouttool.application.model;

/**
 * Element and attribute keywords for TransformObject XML (de)serialization.
 */
public class TransformObjectXMLKeywords {

    // Element keywords
    public static final String TRANSFORM_OBJECT_ELEM = "transformObject";

    // Attribute and nested element keywords
    public static final String UUID_ATTR = "uuid";
    public static final String NAME_ATTR = "name";
    /**
     * The reader also uses "change" as a literal for the change element name, so keep both in
     * step. Saved layout files depend on these exact, case-sensitive values.
     */
    public static final String CHANGE_ATTR = "change";
    public static final String OBJECT_TYPE_ATTR = "objectType";
    public static final String LT_COMPONENT_ELEM = "lTComponent";
    public static final String UNIQUE_ID_ATTR = "uniqueId";
    public static final String LT_COMP_ID_ATTR = "lTCompId";
    public static final String TYPE_ATTR = "type";

}
