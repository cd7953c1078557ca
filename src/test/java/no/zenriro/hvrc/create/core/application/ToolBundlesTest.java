package no.zenriro.hvrc.create.core.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import javax.swing.JMenu;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import no.zenriro.hvrc.create.core.net.Server;

/**
 * Every tool builds its Help menu from its own bundle while its window opens: a key missing
 * from one tool's bundle stops that tool before the window shows.
 */
class ToolBundlesTest {

    @ParameterizedTest
    @CsvSource({
        "UserTool, usertool/usertool",
        "GuidelineTool, guidelinetool/guidelinetool",
        "ModelBankTool, modelbank/modelbank",
        "ProjectManagementTool, pmtool/pmtool",
        "LayoutTool, layouttool/layouttool",
        "VerificationTool, vvtool/vvtool",
        "CREATEViewer, viewer/viewer",
        "ServerAdminTool, serveradmin/serveradmin"
    })
    void helpMenuIsBuiltFromTheToolBundle(Server.Tool tool, String bundleName) {
        ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/" + bundleName);
        ToolFrame frame = new ToolFrame(tool.getId()) {
            @Override
            public void hostChanged() {
            }
        };
        frame.setBundle(bundle);
        JMenu help = frame.initCommonHelpMenu();
        assertEquals(bundle.getString("Help"), help.getText());
        assertEquals(bundle.getString("About_CREATE..."), help.getItem(0).getText());
        frame.dispose();
    }
}
