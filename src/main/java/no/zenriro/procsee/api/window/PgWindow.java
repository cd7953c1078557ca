package no.zenriro.procsee.api.window;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import no.zenriro.procsee.api.exceptions.PcNoConnectionException;
import no.zenriro.procsee.api.internal.nativecalls.IPcNative;
import no.zenriro.procsee.api.internal.rtm.IPcRTM;
import no.zenriro.procsee.api.internal.window.IPiWindowConstants;
import no.zenriro.procsee.api.rtm.PcRTM;
import no.zenriro.procsee.api.rtm.PeConnect;
import no.zenriro.procsee.api.rtm.PeConnectionError;
import no.zenriro.procsee.api.rtm.PeConnectionNotify;
import no.zenriro.procsee.api.rtm.PeDisconnect;
import no.zenriro.procsee.api.rtm.PeDisconnectInfo;
import no.zenriro.procsee.api.rtm.PiConnectionStateListener;

/**
 * Container that hosts a Canvas into which an RTM window is exported, framed by two scrollbars of
 * type SB. It exports on connect and releases on disconnect, and native move, resize and colour
 * callbacks drive the scroll state. Subclasses supply scrollbar value access.
 */
public abstract class PgWindow<SB extends Component> extends Container implements
        PiConnectionStateListener, IPiWindowConstants, AdjustmentListener,
        Serializable {

    //
    // Member variables
    //
    private PropertyChangeSupport mPropertyChanges = new PropertyChangeSupport(this);
    /**
     * The synchronized wrapper guards each single add and remove call.
     */
    private List<PiPictureOperationListener> mPictureOperationListeners =
            Collections.synchronizedList(new LinkedList<PiPictureOperationListener>());
    private PeVerticalScrollBarPosition mVerticalScrollBarPosition = PeVerticalScrollBarPosition.PeScrollBarRight;
    private PeHorizontalScrollBarPosition mHorizontalScrollBarPosition = PeHorizontalScrollBarPosition.PeScrollBarBottom;
    private PeScrollBarPolicy mVerticalScrollBarPolicy = PeScrollBarPolicy.PeScrollBarAsNeeded;
    private PeScrollBarPolicy mHorizontalScrollBarPolicy = PeScrollBarPolicy.PeScrollBarAsNeeded;
    private long mNativeId = 0;
    private String mWindowName = "";
    private String mPictureName = "";
    private Border mBorder = BorderFactory.createLineBorder(UIManager.
            getDefaults().getColor("activeCaptionBorder"));

    /**
     * The associated PcRTM object instance
     */
    protected PcRTM mRTM = null;

    /**
     * The canvas which encloses the window
     */
    protected Canvas mWindow;

    /**
     * The Vertical scrollbar
     */
    protected SB mVerticalScrollBar;

    /**
     * The Horizontal scrollbar
     */
    protected SB mHorizontalScrollBar;

    protected PgWindow(SB vsb, SB hsb) {
        mVerticalScrollBar = vsb;
        mHorizontalScrollBar = hsb;
        initComponents();

        IPcRTM iRTM = getIPcRTM();
        if (iRTM != null) {
            iRTM.addConnectionStateListener(this);
        }

        // Display picture
        mWindow.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                displayPicture();
            }
        });
        // Must follow addComponentListener; showing the hidden canvas fires componentShown and so
        // the first display attempt.
        mWindow.setVisible(true);
    }

    /**
     * Add property change listener to listen to property changes from this
     * object.
     *
     * @param pcl the PropertyChangeListener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        mPropertyChanges.addPropertyChangeListener(pcl);
    }

    /**
     * Remove property change listener from this object.
     *
     * @param pcl the PropertyChangeListener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        mPropertyChanges.removePropertyChangeListener(pcl);
    }

    /**
     * Add a picture operation listener to listen to operations relating to the
     * picture operation
     *
     * @param ppol the PiPictureOperationListener to add
     */
    public void addPictureOperationListener(PiPictureOperationListener ppol) {
        mPictureOperationListeners.add(ppol);
    }

    /**
     * Remove a picture operation listener.
     *
     * @param ppol the PiPictureOperationListener to remove
     */
    public void removePictureOperationListener(PiPictureOperationListener ppol) {
        mPictureOperationListeners.remove(ppol);
    }

    @Override
    public void onConnect(PcRTM rtm, PeConnect type) {
        displayPicture();
    }

    @Override
    public void onDisconnect(PcRTM rtm, PeDisconnect type, PeDisconnectInfo info) {
        // The next onConnect exports the window again through displayPicture, because the id is
        // back to 0.
        releaseWindow();
    }

    @Override
    public void onNotify(PcRTM rtm, PeConnectionNotify type) {
    }

    @Override
    public void onError(PcRTM rtm, PeConnectionError type) {
    }

    //
    // Getter/Setters
    //
    private IPcRTM getIPcRTM() {
        // Null when no RTM is set.
        return (mRTM != null) ? (IPcRTM) mRTM._implementation() : null;
    }

    /**
     * Exports a window to the RTM and registers a callback so resize notifications will be sent from ROSE to the API.
     *
     * @return true the window has been exported
     */
    public boolean exportWindow() {
        // Exports only once per id, and only while the RTM is connected.
        if ((mRTM != null) && mRTM.isConnected() && (mNativeId == 0)) {
            // Export window
            mNativeId = IPcNative.PfExportWindow(mRTM.name(), this, mWindow, mWindowName);
            return (mNativeId != 0);
        }
        return false;
    }

    /**
     * Release a window and release the resources held by the API.
     *
     * @return true the window has been released
     */
    public boolean releaseWindow() {
        if ((mRTM != null) && (mNativeId != 0)) {
            // Release window
            IPcNative.PfReleaseWindow(mNativeId, mRTM.isConnected());
            // Resetting to 0 lets exportWindow and displayPicture export again, for example after
            // the next onConnect.
            mNativeId = 0;
            return true;
        }
        return false;
    }

    /**
     * Set RTM to use when rendering pictures to this window.
     *
     * @param RTM The RTM to set.
     */
    public void setRTM(PcRTM RTM) {
        if (mRTM != null) {
            IPcRTM iRTM = getIPcRTM();
            if (iRTM != null) {
                iRTM.removeConnectionStateListener(this);
            }
            // Must run before mRTM is replaced, since releaseWindow uses the current mRTM to
            // decide whether and how to release.
            releaseWindow();
        }

        mRTM = RTM;
        if (mRTM != null) {
            IPcRTM iRTM = getIPcRTM();
            if (iRTM != null) {
                iRTM.addConnectionStateListener(this);
            }
        }

        displayPicture();
    }

    /**
     * Get RTM used when rendering a picture to this window.
     *
     * @return The RTM used to render pictures to this window.
     */
    public PcRTM getRTM() {
        return mRTM;
    }

    /**
     * Get the name of the picture to render in this window.
     *
     * @return The name of the picture to render in this window.
     */
    public String getPictureName() {
        return mPictureName;
    }

    /**
     * Set the name of the picture to rendered in this window.
     *
     * @param PictureName The name of the picture to render in this window.
     */
    public void setPictureName(String PictureName) {
        this.mPictureName = PictureName;
        // Render picture
        displayPicture();
    }

    /**
     * Get the name of this window.
     *
     * @return The name of this window.
     */
    public String getWindowName() {
        return mWindowName;
    }

    /**
     * Set the name of this window.
     *
     * @param WindowName The name of this window.
     */
    public void setWindowName(String WindowName) {
        // Release old window and register new window with RTM
        releaseWindow();

        this.mWindowName = WindowName;

        // Render picture
        displayPicture();
    }

    /**
     * Get the border of this canvas.
     *
     * @return The border.
     */
    public Border getBorder() {
        return mBorder;
    }

    /**
     * Set the border of this canvas.
     *
     * @param border The border to set.
     */
    public void setBorder(Border border) {
        // Neither the layout nor the display is redone here; setLayout reads these insets only on
        // the next scrollbar position change.
        mBorder = border;
    }

    /**
     * Get the position of the horizontal scrollbar.
     *
	 * @return the position of horizontal scrollbar.
     */
    public PeHorizontalScrollBarPosition getHorizontalScrollBarPosition() {
        return mHorizontalScrollBarPosition;
    }

    /**
     * Set the position of the horizontal scrollbar.
     *
	 * @param HorizontalScrollBarPosition the horizontal scrollbar position to
     * set.
     */
    public void setHorizontalScrollBarPosition(PeHorizontalScrollBarPosition HorizontalScrollBarPosition) {
        String name = "horizontalScrollBarPosition";
        PeHorizontalScrollBarPosition oldHSBP = mHorizontalScrollBarPosition;
        this.mHorizontalScrollBarPosition = HorizontalScrollBarPosition;
        // setLayout removes and re-adds all children to place the bars on the new side.
        setLayout();
        mPropertyChanges.firePropertyChange(name, oldHSBP, HorizontalScrollBarPosition);
    }

    /**
     * Get the position of the vertical scrollbar.
     *
	 * @return the vertical scrollbar position.
     */
    public PeVerticalScrollBarPosition getVerticalScrollBarPosition() {
        return mVerticalScrollBarPosition;
    }

    /**
     * Set the position of the vertical scrollbar.
     *
	 * @param VerticalScrollBarPosition the vertical scrollbar position to set.
     */
    public void setVerticalScrollBarPosition(PeVerticalScrollBarPosition VerticalScrollBarPosition) {
        String name = "verticalScrollBarPosition";
        PeVerticalScrollBarPosition oldVSBP = mVerticalScrollBarPosition;
        this.mVerticalScrollBarPosition = VerticalScrollBarPosition;
        setLayout();
        mPropertyChanges.firePropertyChange(name, oldVSBP, VerticalScrollBarPosition);
    }

    /**
     * Get the policy of the vertical scrollbar.
     *
	 * @return the vertical scrollbar policy.
     */
    public PeScrollBarPolicy getVerticalScrollBarPolicy() {
        return mVerticalScrollBarPolicy;
    }

    /**
     * Set the policy of the vertical scrollbar.
     *
	 * @param VerticalScrollBarPolicy the vertical scrollbar policy.
     */
    public void setVerticalScrollBarPolicy(PeScrollBarPolicy VerticalScrollBarPolicy) {
        String name = "verticalScrollBarPolicy";
        PeScrollBarPolicy oldSBP = mVerticalScrollBarPolicy;
        this.mVerticalScrollBarPolicy = VerticalScrollBarPolicy;
        // A null policy throws here before the property change is fired.
        switch (mVerticalScrollBarPolicy) {
            case PeScrollBarAlways:
                mVerticalScrollBar.setVisible(true);
                break;
            case PeScrollBarNone:
                mVerticalScrollBar.setVisible(false);
                break;
            default:
                showScrollBarAsNeeded();
                break;
        }
        mPropertyChanges.firePropertyChange(name, oldSBP, VerticalScrollBarPolicy);
    }

    /**
     * Get the policy of the horizontal scrollbar.
     *
	 * @return the horizontal scrollbar policy.
     */
    public PeScrollBarPolicy getHorizontalScrollBarPolicy() {
        return mHorizontalScrollBarPolicy;
    }

    /**
     * Set the policy of the horizontal scrollbar.
     *
	 * @param HorizontalScrollBarPolicy the horizontal scrollbar policy.
     */
    public void setHorizontalScrollBarPolicy(PeScrollBarPolicy HorizontalScrollBarPolicy) {
        try {
            String name = "horizontalScrollBarPolicy";
            PeScrollBarPolicy oldSBP = mHorizontalScrollBarPolicy;
            this.mHorizontalScrollBarPolicy = HorizontalScrollBarPolicy;
            switch (mHorizontalScrollBarPolicy) {
                case PeScrollBarAlways:
                    mHorizontalScrollBar.setVisible(true);
                    break;
                case PeScrollBarNone:
                    mHorizontalScrollBar.setVisible(false);
                    break;
                default:
                    showScrollBarAsNeeded();
                    break;
            }
            mPropertyChanges.firePropertyChange(name, oldSBP, HorizontalScrollBarPolicy);
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(this,
                    "Exception" + t.getMessage());
        }
    }

    /**
     * Depending on the size of the exported window and the view size decide
     * whether the scrollbars, if 'as needed', should be shown.
     */
    private void showScrollBarAsNeeded() {

        Dimension viewSize = mWindow.getSize();

        // Before export there is no child size, so 1280x1024 is assumed; getChildSize reports 0x0
        // in the same state.
        Dimension windowSize = (mNativeId != 0) ? IPcNative.WmWindowGetDimension(mNativeId)
                : new Dimension(1280, 1024);
        showScrollBarAsNeeded(windowSize.width, windowSize.height, viewSize.width, viewSize.height);
    }

    /**
     * Only bars whose policy is AsNeeded are touched. A bar shows only when the child is strictly
     * larger than the view on that axis.
     */
    protected void showScrollBarAsNeeded(int windowW, int windowH, int viewW, int viewH) {

        if (mHorizontalScrollBarPolicy == PeScrollBarPolicy.PeScrollBarAsNeeded) {
            mHorizontalScrollBar.setVisible(windowW > viewW);
		}
        if (mVerticalScrollBarPolicy == PeScrollBarPolicy.PeScrollBarAsNeeded) {
            mVerticalScrollBar.setVisible(windowH > viewH);
		}
    }

    /**
     * Set the background colour of the window.
     *
	 * @param colour the background colour to set.
     */
    public void setWindowBackground(Color colour) {
        mWindow.setBackground(colour);
    }

    /**
     * Display the picture in this window, exporting the window first if needed.
     *
	 * @return Flag indicating if the picture was successfully displayed.
     */
    public boolean displayPicture() {
        // Declarations
        boolean resultFlag;

        resultFlag = false;
        // Single-pass loop so each precondition can leave with break. False means no RTM, no
        // window name for a needed export, or no picture name.
        do {
            if (mRTM == null) {
                break;
            }

            if (mNativeId == 0) {
                // Check if value of windowName is set, otherwise do nothing.
                if (mWindowName.isEmpty()) {
                    break;
                }
                // The export result is not checked; the script is sent even if the export returned
                // 0.
                exportWindow();
            }

            if (mPictureName.isEmpty()) {
                break;
            }
            try {
                // Example: window "W1" and picture "P" send { displayPicture( "W1", "P" ); } with
                // the picture name as the first argument.
                mRTM.executeAsync(this.mPictureName,
                        "{ displayPicture( \"" + mWindowName + "\", \"" + mPictureName + "\" ); } ");
            } catch (PcNoConnectionException ex) {
            }

            // A missing connection is swallowed above and still counts as success.
            resultFlag = true;

        } while (false);

        return resultFlag;
    }

    /**
     * Convert a point from this containers coordinate system to a child
     * windows coordinates.
     * @param point the location to convert
	 * @return the converted point
     */
    public Point convertPointToChild(Point point) {

        // A null source means the point is taken in the root component's coordinates, not this
        // container's. Example: root point (100, 80), canvas at (10, 10) in the root, child at
        // (-40, 0) gives (90, 70), then (130, 70).
        Point newP = SwingUtilities.convertPoint(null, point, mWindow);
        if (mNativeId != 0) {
            Point location = IPcNative.WmWindowGetLocation(mNativeId);
			newP.x -= location.x;
			newP.y -= location.y;
		}
		return newP;
    }

    /**
     * Convert a point from a child windows coordinate system to this
     * containers coordinates.
     * @param point the location to convert
	 * @return the converted point
     */
    public Point convertPointFromChild(Point point) {

        Point newP = new Point(point);
        if (mNativeId != 0) {
            Point location = IPcNative.WmWindowGetLocation(mNativeId);
			newP.x += location.x;
			newP.y += location.y;
		}
        // Inverse of convertPointToChild: add the child offset first, then map from the canvas
        // into root coordinates (a null destination).
        return SwingUtilities.convertPoint(mWindow, newP, null);
    }

	/**
     * Get the dimensions of the viewport
	 * @return the dimensions of the viewport.
     */
    public Dimension getViewportSize() {

        return mWindow.getSize();
    }

    /**
     * Get the dimensions of the child exported window.
     * @return the dimensions of the child exported window.
     */
    public Dimension getChildSize() {

        return (mNativeId != 0) ? IPcNative.WmWindowGetDimension(mNativeId) : new Dimension(0, 0);
    }

    /**
     * Get the position of the child exported window.
     * @return the position of the child exported window.
     */
    public Point getChildPosition() {

        return (mNativeId != 0) ? IPcNative.WmWindowGetLocation(mNativeId) : new Point(0, 0);
    }

    //
    // Methods
    //
    private void initComponents() {

        mWindow = new Canvas();
        // Starts hidden so that setVisible(true) in the constructor fires componentShown and
        // triggers the first displayPicture.
        mWindow.setVisible(false);
        mWindow.setPreferredSize(new Dimension(300, 300));
        mWindow.setMinimumSize(new Dimension(50, 50));
        mWindow.setBackground(getBackground());

        setLayout();
    }

    /**
     * Listener for scrollbars.
     * @param evt The adjustment event.
     */
    public void adjustmentValueChanged(AdjustmentEvent evt) {

        if (mRTM == null) {
            return;
        }

        // Pushes the current scroll values to the child as they stand. Moves reported back arrive
        // negated in setBounds.
        IPcNative.WmWindowSetBounds(mNativeId, WINDOWOP_MOVE, getHorizontalScrollBarValue(), getVerticalScrollBarValue(), 0, 0);
    }

    /**
     * Lay out the components in the panel.
     */
    private void setLayout() {
        // Rebuilds a 2x2 grid from scratch: the canvas shares a row with the vertical bar and a
        // column with the horizontal bar, and the fourth cell stays empty.
        removeAll();
        setLayout(new GridBagLayout());

        Insets bI = (mBorder != null) ? mBorder.getBorderInsets(this) : new Insets(0, 0, 0, 0);
        Insets vsBI = new Insets(0, 0, 0, 0);
        Insets hsBI = new Insets(0, 0, 0, 0);
        Insets wcBI = new Insets(0, 0, 0, 0);

        // Set GridBagConstraints.
        GridBagConstraints vsGBC = new GridBagConstraints();
        GridBagConstraints hsGBC = new GridBagConstraints();
        GridBagConstraints wcGBC = new GridBagConstraints();

        if (mVerticalScrollBarPosition == PeVerticalScrollBarPosition.PeScrollBarRight) {
            vsGBC.gridx = 1;
            hsGBC.gridx = 0;
            wcGBC.gridx = 0;
            vsGBC.anchor = GridBagConstraints.EAST;
            // Each cell takes only the border insets on its outer sides, so the bars and canvas
            // sit inside the border drawn by paint. Example with right/bottom bars: canvas gets
            // left and top, vertical bar right and top, horizontal bar left and bottom.
            vsBI.right = bI.right;
            hsBI.left = bI.left;
            wcBI.left = bI.left;
        } else {
            vsGBC.gridx = 0;
            hsGBC.gridx = 1;
            wcGBC.gridx = 1;
            vsGBC.anchor = GridBagConstraints.WEST;
            vsBI.left = bI.left;
            hsBI.right = bI.right;
            wcBI.right = bI.right;
        }

        if (mHorizontalScrollBarPosition == PeHorizontalScrollBarPosition.PeScrollBarTop) {
            hsGBC.gridy = 0;
            vsGBC.gridy = 1;
            wcGBC.gridy = 1;
            hsGBC.anchor = GridBagConstraints.NORTH;
            hsBI.top = bI.top;
            vsBI.bottom = bI.bottom;
            wcBI.bottom = bI.bottom;
        } else {
            hsGBC.gridy = 1;
            vsGBC.gridy = 0;
            wcGBC.gridy = 0;
            hsGBC.anchor = GridBagConstraints.SOUTH;
            hsBI.bottom = bI.bottom;
            vsBI.top = bI.top;
            wcBI.top = bI.top;
         }

        vsGBC.insets = vsBI;
        hsGBC.insets = hsBI;
        wcGBC.insets = wcBI;
        // Default weights.
        vsGBC.weightx = 0.0;
        // The canvas takes all extra space; each bar grows only along its own axis.
        vsGBC.weighty = 1.0; // expand.
        hsGBC.weightx = 1.0; // expand.
        hsGBC.weighty = 0.0;
        wcGBC.weightx = 1.0; // expand.
        wcGBC.weighty = 1.0; // expand.

        // Default fill.
        vsGBC.fill = GridBagConstraints.VERTICAL;
        hsGBC.fill = GridBagConstraints.HORIZONTAL;
        wcGBC.fill = GridBagConstraints.BOTH;

        add(mVerticalScrollBar, vsGBC);
        add(mHorizontalScrollBar, hsGBC);
        add(mWindow, wcGBC);

        // Re-adding the bars leaves their visibility as it was, so a None policy is applied again
        // here.
        if (mVerticalScrollBarPolicy == PeScrollBarPolicy.PeScrollBarNone) {
            mVerticalScrollBar.setVisible(false);
        }
        if (mHorizontalScrollBarPolicy == PeScrollBarPolicy.PeScrollBarNone) {
            mHorizontalScrollBar.setVisible(false);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (mBorder != null) {
            // Drawn after the children across the full bounds; the insets from setLayout keep the
            // children clear of it.
            mBorder.paintBorder(this, g, 0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Fits the scroll state to a new child size: width and height are the child window's size,
     * compared with the canvas size. Example: child height 1000, view 400, scroll 700 gives 1100 >
     * 1000, so the scroll is clamped to 600 and the child is moved.
     */
    private void calculateScrollBarValues(int width, int height) {

        boolean moveWindow = false;
        int vScrollValue = getVerticalScrollBarValue();
        int hScrollValue = getHorizontalScrollBarValue();

        int viewHeight = mWindow.getHeight();
        if (viewHeight >= height) {
            // When the view is at least as tall as the child, sizes and scroll are zeroed, so
            // showScrollBarAsNeeded hides the bar (0 > 0 is false) and the bar gets an empty
            // range.
            if (vScrollValue != 0) {
                moveWindow = true;
            }
            viewHeight = height = vScrollValue = 0;
        } else if ((vScrollValue + viewHeight) > height) {
            moveWindow = true;
            vScrollValue = Math.max(0, height - viewHeight);
        }

        int viewWidth = mWindow.getWidth();
        if (viewWidth > width) {
            if (hScrollValue != 0) {
                moveWindow = true;
            }
            viewWidth = width = hScrollValue = 0;
        } else if ((hScrollValue + viewWidth) > width) {
            moveWindow = true;
            hScrollValue = Math.max(0, width - viewWidth);
        }

        showScrollBarAsNeeded(width, height, viewWidth, viewHeight);
        // Called with zeros when the child fits the view on that axis.
        setVerticalScrollBarValues(vScrollValue, viewHeight, height);
        setHorizontalScrollBarValues(hScrollValue, viewWidth, width);

        if (moveWindow) {
            IPcNative.WmWindowSetBounds(mNativeId, WINDOWOP_MOVE, hScrollValue, vScrollValue, 0, 0);
        }
    }

    /**
     * Five-argument overload, separate from Component.setBounds. It is reached only through the
     * on* callbacks below, on the event dispatch thread.
     */
    protected void setBounds(final int x, final int y, final int w, final int h,
            final int operation) {

        // 0 = move, 1 = resize, 2 = bounds change
        switch (operation) {

            case WINDOWOP_MOVE:
                // A move reports the child's new origin, so the scroll values are its negation.
                // Example: child at (-120, -30) sets horizontal 120 and vertical 30.
                setVerticalScrollBarValue(-y);
                setHorizontalScrollBarValue(-x);
                break;

            case WINDOWOP_SIZE:
            case WINDOWOP_BOUNDS:
                // Resize and bounds change both ignore x and y and only refit the scroll state to
                // the new size.
                calculateScrollBarValues(w, h);
                break;
            default:
                break;
        }
    }

    /**
     * The move callback for the associated window.
     *
	 * @param x the new location on the x axis.
     * @param y the new location on the y axis.
     */
    private void onMove(final int x, final int y) {

        final PgWindow ware = this;
        // Posted with invokeLater so Swing state is touched only on the AWT event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                ware.setBounds(x, y, 0, 0, WINDOWOP_MOVE);
            }
        });
    }

    /**
     * The resize callback for the associated window.
     *
	 * @param w the new width of the window.
     * @param h the new height of the window.
     */
    private void onResize(final int w, final int h) {

        final PgWindow ware = this;
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                ware.setBounds(0, 0, w, h, WINDOWOP_SIZE);
            }
        });
    }

    /**
     * The bounds change callback for the associated window.
     *
	 * @param x the new location on the x axis.
     * @param y the new location on the y axis.
     * @param w the new width of the window.
     * @param h the new height of the window.
     */
    private void onBounds(final int x, final int y, final int w, final int h) {

        final PgWindow ware = this;
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                ware.setBounds(x, y, w, h, WINDOWOP_BOUNDS);
            }
        });
    }

    /**
     * The colour change callback for the associated window.
     *
	 * @param c the new background colour.
     */
    private void onBackgroundColour(final int c) {

        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // mNativeId is read when the task runs, not when the callback arrived, so a
                // release in between passes 0.
                Color colour = IPcNative.WmWindowGetColour(mNativeId, c);
                for (PiPictureOperationListener ppol : mPictureOperationListeners) {
                    ppol.onBackground(colour);
                }
            }
        });
    }

    /**
     * The scrollbar visibility callback for the associated window.
     *
     * @param state the state.
     */
    private void onScrollbar(final int state) {

        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Get the vertical scrollbar value.
     *
     * @return Vertical scrollbar value.
     */
    protected abstract int getVerticalScrollBarValue();

    /**
     * Get the horizontal scrollbar value.
     *
     * @return Horizontal scrollbar value.
     */
    protected abstract int getHorizontalScrollBarValue();

    /**
     * Set the vertical scrollbar value.
     *
     * @param value the value to set to
     */
    protected abstract void setVerticalScrollBarValue(int value);

    /**
     * Set the horizontal scrollbar value.
     * @param value the value to set to.
     */
    protected abstract void setHorizontalScrollBarValue(int value);

    /**
     * Set the vertical scrollbar values.
     * @param scrollValue the new scroll value
     * @param viewSize the size of the viewport
     * @param windowSize the size of the window
     */
    protected abstract void setVerticalScrollBarValues(int scrollValue, int viewSize, int windowSize);

    /**
     * Set the horizontal scrollbar values.
     * @param scrollValue the new scroll value
     * @param viewSize the size of the viewport
     * @param windowSize the size of the window
     */
    protected abstract void setHorizontalScrollBarValues(int scrollValue, int viewSize, int windowSize);
}
