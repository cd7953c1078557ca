/*
 * Callbacks for selecting a Prj3DModelIcon and for showing its model info.
 */
package no.zenriro.hvrc.create.pmtool.modelbank;

public interface Prj3DModelIconListener {
    public void setSelectedPrj3DModelIcon(Prj3DModelIcon selectedPrj3DModelIcon);
    public void showPrj3DModelInfo(Prj3DModelIcon prj3dModelIcon);
}
