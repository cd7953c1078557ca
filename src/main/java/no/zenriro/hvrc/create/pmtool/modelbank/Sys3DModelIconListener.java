/*
 * Single callback for showing the model info of a given Sys3DModelIcon.
 */
package no.zenriro.hvrc.create.pmtool.modelbank;

public interface Sys3DModelIconListener {
    public void showSys3DModelInfo(Sys3DModelIcon sys3dModelIcon);
}
