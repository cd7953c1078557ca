/*
 * Holds the raw tables of a point-kernel database and builds them from XML, either from a caller's
 * element through parseXml or from the text built into this class through getDefault. Each
 * material keeps its density, a mass attenuation table over energy and optional buildup parameter
 * tables. Each quantity becomes a Quantity carrying a map from energy to conversion coefficient.
 * Nothing here sorts energies, so tables are given in ascending energy, which the buildup
 * interpolation in PointKernel1DatabaseImpl expects.
 */
package no.zenriro.hvrc.rad.dosim.pointkernel1;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

/**
 * The tables of a point-kernel database as read from XML:
 *
 * <pre>
 * &lt;pointKernel1&gt;
 *   &lt;material name="Water" density="1.0"&gt;                  (g/cm3)
 *     &lt;attenuation energies="0.1 1" values="0.17 0.07"/&gt;    (MeV, mass attenuation cm2/g)
 *     &lt;buildup energies="0.5 1" a="1.3 1.0" b="0.12 0.09"/&gt;  (B = 1 + a mfp exp(b mfp))
 *   &lt;/material&gt;
 *   &lt;quantity index="2" sign="E(AP)" name="..." unit="pSv/s" unitFactor="1" energies="..." values="..."/&gt;
 * &lt;/pointKernel1&gt;
 * </pre>
 *
 * Quantity values are conversion coefficients per photon fluence (e.g. pSv cm2).
 */
public class PointKernel1DatabaseData {

    /**
     * One material's tables as parsed, with the arrays stored as given. energies pairs with
     * massAttenuation by index, and buildupEnergies pairs with buildupA and buildupB.
     */
    public static class Material {
        public final String name;
        public final float density;
        public final float[] energies;
        public final float[] massAttenuation;
        public final float[] buildupEnergies;
        public final float[] buildupA;
        public final float[] buildupB;

        public Material(String name, float density, float[] energies, float[] massAttenuation,
                float[] buildupEnergies, float[] buildupA, float[] buildupB) {
            this.name = name;
            this.density = density;
            this.energies = energies;
            this.massAttenuation = massAttenuation;
            this.buildupEnergies = buildupEnergies;
            this.buildupA = buildupA;
            this.buildupB = buildupB;
        }
    }

    public final List<Material> materials = new ArrayList<>();
    public final List<Quantity> quantities = new ArrayList<>();

    /**
     * Reads every material child and then every quantity child of root, each in document order;
     * other children are ignored.
     */
    public static PointKernel1DatabaseData parseXml(XMLElement root) {
        PointKernel1DatabaseData data = new PointKernel1DatabaseData();
        for (XMLElement m : root.getChildrenWithName("material")) {
            // The attenuation child must be present, since att is used without a null test; the
            // buildup child may be missing.
            XMLElement att = m.getFirstChildWithName("attenuation");
            XMLElement bu = m.getFirstChildWithName("buildup");
            // A material without a buildup element gets empty arrays, which getBuildup in
            // PointKernel1DatabaseImpl turns into a buildup factor of 1.
            float[] none = new float[0];
            data.materials.add(new Material(m.attributeValue("name"), Float.parseFloat(m.attributeValue("density")),
                    XMLUtils.toFloats(att.attributeValue("energies")), XMLUtils.toFloats(att.attributeValue("values")),
                    bu == null ? none : XMLUtils.toFloats(bu.attributeValue("energies")),
                    bu == null ? none : XMLUtils.toFloats(bu.attributeValue("a")),
                    bu == null ? none : XMLUtils.toFloats(bu.attributeValue("b"))));
        }
        for (XMLElement q : root.getChildrenWithName("quantity")) {
            // energies and values pair by index. values needs at least as many entries as
            // energies, or the loop runs past its end.
            float[] e = XMLUtils.toFloats(q.attributeValue("energies")), v = XMLUtils.toFloats(q.attributeValue("values"));
            // LinkedHashMap keeps the table order; a repeated energy keeps its first position but
            // takes the later value.
            Map<Float, Float> factors = new LinkedHashMap<>();
            for (int i = 0; i < e.length; i++) {
                factors.put(e[i], v[i]);
            }
            // An absent unitFactor attribute defaults to 1.
            String unitFactor = q.attributeValue("unitFactor");
            data.quantities.add(new Quantity(Integer.parseInt(q.attributeValue("index")), q.attributeValue("sign"),
                    q.attributeValue("name"), Unit.fromString(q.attributeValue("unit")), factors,
                    unitFactor == null ? 1f : Float.parseFloat(unitFactor)));
        }
        return data;
    }

    /**
     * The built-in data: photon mass attenuation coefficients of common shielding materials,
     * Berger buildup parameters fitted to point-isotropic exposure buildup factors, and
     * fluence-to-dose conversion coefficients for air kerma, ambient dose equivalent and
     * effective dose in four irradiation geometries.
     */
    public static PointKernel1DatabaseData getDefault() {
        try {
            // The built-in text is parsed anew on each call, so every caller gets its own data
            // object. The checked ParseException is rethrown as an IllegalStateException.
            return parseXml(new XMLElement(DEFAULT_XML).child(0));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Energy grids in MeV shared by all built-in tables: 13 attenuation energies, 3 buildup
     * energies and 22 conversion energies. Each values string given to material or quantity must
     * have the same count in the same order.
     */
    private static final String ATT_E = "0.05 0.1 0.15 0.2 0.3 0.5 0.8 1 1.5 2 3 5 10";
    private static final String BU_E = "0.5 1 3";
    private static final String Q_E = "0.01 0.015 0.02 0.03 0.04 0.05 0.06 0.08 0.1 0.15 0.2 0.3 0.4 0.5 0.6 0.8 1 2 4 6 8 10";

    /**
     * Builds one material element on the shared grids. Names and numbers are pasted in without
     * escaping, so they must hold no quote or angle bracket.
     */
    private static String material(String name, String density, String att, String a, String b) {
        return "<material name=\"" + name + "\" density=\"" + density + "\"><attenuation energies=\"" + ATT_E
                + "\" values=\"" + att + "\"/><buildup energies=\"" + BU_E + "\" a=\"" + a + "\" b=\"" + b + "\"/></material>\n";
    }

    /**
     * Builds one quantity element on Q_E with unitFactor fixed at 1, so built-in results stay in
     * the listed unit; index is the slot getQuantities uses.
     */
    private static String quantity(int index, String sign, String name, String unit, String values) {
        return "<quantity index=\"" + index + "\" sign=\"" + sign + "\" name=\"" + name + "\" unit=\"" + unit
                + "\" unitFactor=\"1\" energies=\"" + Q_E + "\" values=\"" + values + "\"/>\n";
    }

    /**
     * Seven materials and six quantities with indices 0 to 5. Iron and Steel share attenuation and
     * buildup strings, so their linear attenuation differs only by the density ratio 7.874 / 7.85.
     * A negative b, as for Lead, makes the exp term of the buildup shrink with depth instead of
     * grow.
     */
    private static final String DEFAULT_XML = "<pointKernel1>\n"
            + material("Air", "0.001205", "0.208 0.1541 0.1356 0.1233 0.1067 0.08712 0.07074 0.06358 0.05175 0.04447 0.03581 0.02751 0.02045",
                    "1.34 1.03 0.68", "0.125 0.093 0.0107")
            + material("Water", "1.0", "0.2269 0.1707 0.1505 0.137 0.1186 0.09687 0.07865 0.07072 0.05754 0.04942 0.03969 0.03031 0.02219",
                    "1.34 1.03 0.68", "0.125 0.093 0.0107")
            + material("Concrete", "2.3", "0.3466 0.1739 0.1417 0.1249 0.1063 0.08675 0.07072 0.06359 0.05176 0.04447 0.03642 0.02883 0.02284",
                    "1.2 0.97 0.62", "0.1 0.065 0.01")
            + material("Aluminium", "2.699", "0.3681 0.1704 0.1378 0.1223 0.1042 0.08445 0.06841 0.06146 0.05006 0.04324 0.03541 0.02836 0.02318",
                    "1.2 0.97 0.62", "0.1 0.065 0.01")
            + material("Iron", "7.874", "1.958 0.3717 0.1964 0.146 0.1099 0.08414 0.06699 0.05995 0.04883 0.04265 0.03621 0.03074 0.02994",
                    "0.915 0.85 0.55", "0.069 -0.0013 0.002")
            + material("Steel", "7.85", "1.958 0.3717 0.1964 0.146 0.1099 0.08414 0.06699 0.05995 0.04883 0.04265 0.03621 0.03074 0.02994",
                    "0.915 0.85 0.55", "0.069 -0.0013 0.002")
            + material("Lead", "11.35", "8.041 5.549 2.014 0.9985 0.4031 0.1614 0.0887 0.07102 0.05222 0.04606 0.04234 0.04272 0.04972",
                    "0.265 0.383 0.42", "-0.1 -0.033 -0.003")
            + quantity(0, "K(air)", "Air kerma", "pGy/s",
                    "7.43 3.12 1.68 0.721 0.429 0.323 0.289 0.307 0.371 0.599 0.856 1.38 1.89 2.38 2.84 3.69 4.47 7.55 12.1 16.1 20.1 24.0")
            + quantity(1, "H*(10)", "Ambient dose equivalent", "pSv/s",
                    "0.061 0.83 1.05 0.81 0.64 0.55 0.51 0.53 0.61 0.89 1.2 1.8 2.38 2.93 3.44 4.38 5.2 8.6 13.4 17.6 21.6 25.6")
            + quantity(2, "E(AP)", "Effective dose, AP", "pSv/s",
                    "0.0685 0.156 0.225 0.312 0.35 0.369 0.389 0.443 0.518 0.747 1.0 1.51 2.0 2.47 2.91 3.73 4.48 7.49 12.0 16.0 19.9 23.8")
            + quantity(3, "E(PA)", "Effective dose, PA", "pSv/s",
                    "0.0184 0.0155 0.031 0.09 0.161 0.222 0.253 0.309 0.358 0.511 0.705 1.1 1.5 1.93 2.33 3.12 3.86 6.77 11.1 15.2 19.1 23.0")
            + quantity(4, "E(ROT)", "Effective dose, ROT", "pSv/s",
                    "0.0337 0.0664 0.12 0.205 0.248 0.267 0.282 0.304 0.347 0.493 0.686 1.09 1.48 1.89 2.27 3.04 3.76 6.64 10.9 14.8 18.6 22.4")
            + quantity(5, "E(ISO)", "Effective dose, ISO", "pSv/s",
                    "0.0288 0.056 0.0812 0.127 0.158 0.18 0.199 0.233 0.27 0.37 0.487 0.797 1.05 1.33 1.61 2.19 2.76 5.2 9.1 12.5 15.6 18.4")
            + "</pointKernel1>";
}
