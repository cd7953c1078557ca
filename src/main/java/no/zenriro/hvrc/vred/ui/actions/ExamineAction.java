/*
 * Built for one pick. If the pick hit geometry, the action keeps the world-space hit point and is
 * enabled; otherwise it stays disabled. Running it copies that point into the navigation tool's
 * target.
 */
package no.zenriro.hvrc.vred.ui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.tools.navigation.ExamineAndFlyTool;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.vecmath.Tuple3f;

/**
 * ExamineAction sets the navigation tool's target to the picked point.
 */
public class ExamineAction extends AbstractAction
{
	private ExamineAndFlyTool navigationTool;
	private Tuple3f newTarget;
	
	public ExamineAction( Editor editor, ExamineAndFlyTool navigationTool, Pick pick )
	{
		super(VREditorI18N.get("Examine"));
		this.navigationTool = navigationTool;
		if( pick.foundIntersection())
		{
			this.newTarget = pick.getIntersectionWorld();
		}
		setEnabled( canExamineTarget() );
	}
	
	public boolean canExamineTarget()
	{
		return newTarget != null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Checked again because actionPerformed can be called directly even while the action is
		// disabled.
		if( canExamineTarget())
		{
			navigationTool.target.set(newTarget);
		}
	}
}
