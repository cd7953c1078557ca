package no.zenriro.hvrc.create.modelbank.ui.modelinfo;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.create.modelbank.ModelBankI18N;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;

/**
 * Rates a model for use in layouts: its triangle count against limits for its type, the size of
 * its file, and the number and size of its textures. Each line reads "good" up to the first limit,
 * "acceptable" up to the second and "too high" beyond; an unknown value is not rated.
 */
public class ModelQualityPanel extends JPanel {

	/** Triangle limits for normal models, manikins and rooms (types 1, 2 and 4). */
	private static final long[][] TRIANGLE_LIMITS = {{5000, 20000}, {20000, 50000}, {50000, 200000}};
	private static final long[] FILE_SIZE_LIMITS = {1L << 20, 5L << 20};
	private static final long[] TEXTURE_COUNT_LIMITS = {10, 30};
	private static final long[] TEXTURE_SIZE_LIMITS = {2L << 20, 8L << 20};

	private final JLabel trianglesLabel = new JLabel();
	private final JLabel fileSizeLabel = new JLabel();
	private final JLabel texturesLabel = new JLabel();
	private final JLabel textureSizeLabel = new JLabel();

	public ModelQualityPanel() {
		setLayout(new GridLayout(0, 1));
		add(trianglesLabel);
		add(fileSizeLabel);
		add(texturesLabel);
		add(textureSizeLabel);
		clear();
	}

	public void clear() {
		trianglesLabel.setText("  " + ModelBankI18N.get("Polygons") + ": -");
		fileSizeLabel.setText("  " + ModelBankI18N.get("File_size") + ": -");
		texturesLabel.setText("  " + ModelBankI18N.get("Textures") + ": -");
		textureSizeLabel.setText("  " + ModelBankI18N.get("Texture_size") + ": -");
	}

	/**
	 * @param modelInfo the seven model info values; index 1 is the file size and 4 the triangle count
	 * @param resources the model's resources, or null
	 * @param modelType 1 normal, 2 manikin, 4 room
	 */
	public void updateQualityAssessment(String[] modelInfo, ResourceInfo[] resources, int modelType) {
		long[] triangleLimits = TRIANGLE_LIMITS[modelType == 2 ? 1 : modelType == 4 ? 2 : 0];
		long textures = 0;
		long textureSize = 0;
		if (resources != null) {
			for (ResourceInfo info : resources) {
				if (info != null && info.getType() == ResourceInfo.TEXTURE) {
					textures++;
					textureSize += Math.max(0, toNumber(info.getFileSize()));
				}
			}
		}
		trianglesLabel.setText(line("Polygons", toNumber(modelInfo[4]), triangleLimits));
		fileSizeLabel.setText(line("File_size", toNumber(modelInfo[1]), FILE_SIZE_LIMITS));
		texturesLabel.setText(line("Textures", textures, TEXTURE_COUNT_LIMITS));
		textureSizeLabel.setText(line("Texture_size", textureSize, TEXTURE_SIZE_LIMITS));
		setVisible(true);
	}

	private static String line(String key, long value, long[] limits) {
		String rating;
		if (value < 0) {
			rating = "-";
		} else if (value <= limits[0]) {
			rating = ModelBankI18N.get("Good");
		} else if (value <= limits[1]) {
			rating = ModelBankI18N.get("Acceptable");
		} else {
			rating = ModelBankI18N.get("Too_high");
		}
		return "  " + ModelBankI18N.get(key) + ": " + (value < 0 ? "-" : String.valueOf(value)) + " (" + rating + ")";
	}

	/**
	 * The digits of the leading number, e.g. "12,840 triangles" gives 12840; -1 when there are none.
	 */
	private static long toNumber(String text) {
		if (text == null) {
			return -1;
		}
		String digits = text.trim().split("\\s+")[0].replaceAll("[^0-9]", "");
		return digits.isEmpty() ? -1 : Long.parseLong(digits);
	}
}
