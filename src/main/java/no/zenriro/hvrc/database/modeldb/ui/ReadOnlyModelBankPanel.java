package no.zenriro.hvrc.database.modeldb.ui;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ModelDatabase;

// Model bank panel that creates plain ModelIcon and CategoryIcon instances.
public class ReadOnlyModelBankPanel extends ModelBankPanel {
	public ReadOnlyModelBankPanel(ModelDatabase db) {
		super(db);
		// Both constructors build the components here, once super(...) has returned.
		super.initComponents(null);
	}
	
	public ReadOnlyModelBankPanel(ModelDatabase db, 
			boolean allowDrag) {
		super(db, allowDrag);
		super.initComponents(null);
	}

	@Override
	protected void libraryRead(int i) {
		// Nothing to do when the library has been read.
	}

	@Override
	protected ModelIcon createModelIcon(Model model) {
		return new ModelIcon(model);
	}

	@Override
	protected CategoryIcon createCategoryIcon(String categoryName, int totalModels) {
		String trString = categoryName;
		// With no bundle the raw name is shown. With a bundle, a name that has no entry makes
		// getString throw MissingResourceException.
		if (bundle != null)
			trString = bundle.getString(categoryName);
		return new CategoryIcon(trString, totalModels, false, true);
	}
}
