/*
 * Models a CDE module on the uCon bus, identified by its bus address and sharing the LoDiRektor
 * device with its parent. Its only live value is status A, which the bus poll writes into an
 * integer property. Each write is moved onto the JavaFX thread, and every change rebuilds the
 * inherited status text through a listener registered in the constructor. populateView loads
 * UConCDE.fxml into a tab and hands this object to its controller. stop cancels pollTask and task
 * when they are set, drops the device and then runs the parent's stop.
 */
package org.openjfx.devices.UCon;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.UConCDEController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class UConCDE extends UConModulObject {

    /**
     * Last status A from the bus poll; it starts at 0, which shows as the off text until the first
     * poll arrives.
     */
    private final IntegerProperty statusA = new SimpleIntegerProperty();
    private int ticks;
    private int offTime;
    private boolean startMode;
    private AnchorPane boosterView;
    private UConCDEController booster;
    private Task<Integer> pollTask, task;

    public UConCDE(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);

        // The listener fires only on changes, so the direct call below fills statusText once for
        // the initial value.
        statusAProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());

        updateStatusText();
        
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
    } // constructor

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getGfx()
     */
    @Override
    public Node getGfx() {
        // Each call returns a new ImageView, since a JavaFX node can sit in only one parent at a
        // time.
        return new ImageView(Reference.UCON_CDE_ICON);
    }

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getIcon()
     */
    @Override
    public ImageView getIcon() {
        return new ImageView(Reference.UCON_CDE_ICON);
    } // getIcon

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getId()
     */
    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    } // getId
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getType()
     */
    @Override
    public int getType() {
        return 1;
    } // getType

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getTypeIdentifier()
     */
    @Override
    public byte getTypeIdentifier() {
        return 0;
    } // getTypeIdentifier
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getObjectType()
     */
    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("uConCDEText");
    } // getObjectType

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getProductName()
     */
    @Override
    public String getProductName() {
        return null;
    } // getProductName    

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getRibbonGroup()
     */
    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    } // getRibbonGroup

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#setRibbonGroup(com.pixelduke.control.ribbon.RibbonGroup)
     */
    @Override
    public void setRibbonGroup(RibbonGroup group) {
    } // setRibbonGroup
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getRootLayoutController()
     */
    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    } // getRootLayoutController
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getStartAddr()
     */
    @Override
    public int getStartAddr() {
        return 0x0000;
    } // getStartAddr
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getEndAddr()
     */
    @Override
    public int getEndAddr() {
        return 0xffff;
    } // getEndAddr
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#routes()
     */
    @Override
    public List<SidebarModel> routes() {
        return null;
    } // routes
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#changeView(org.openjfx.programmerfx.models.SidebarModel, javafx.fxml.FXMLLoader)
     */
    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
    } // changeView
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#getDeviceImageUrl()
     */
    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Rektor.png";
    } // getDeviceImageUrl

    // Status Property
    public final IntegerProperty statusAProperty() {
        return statusA;
    } // statusAProperty

    public final Integer getStatusA() {
        if (statusAProperty() != null) {
            return statusAProperty().get();
        } // if
        return 0;
    } // getStatusA

    public final void setStatusA(Integer status) {
        // The property is set only through runLater, so listeners and the status text update on
        // the JavaFX thread whatever thread calls. A getStatusA right after this call still
        // returns the old value until the queued set runs.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusAProperty().set(status);
            } // run
        });
    } // setStatusA

    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#updateStatusText()
     */
    @Override
    protected void updateStatusText() {
        
        // Builds the state text, then two colons, then the programming mode as 1 or 0. Examples:
        // status 2 with programming mode on gives the uConBoosterStatusShortcutText string
        // followed by "::1"; an unknown status 7 with it off gives "7::0".
        String status = new String();

        switch (getStatusA()) {
            case 0:
                status += ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;
            case 1:
                status += ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;
            case 2:
                status += ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;
            default:
                status += getStatusA();
                break;
        } // switch

        status += ":";

        status += ":";

        status += (getProgMode()?1:0);

        statusText.set(status);
    } // updateStatusText
    
    // CDE
    public int getTicks() {
        return ticks;
    } // getTicks
    
    // CDE
    public int getOffTime() {
        return offTime;
    } // getOffTime
    
    // CDE
    public boolean getStartMode() {
        return startMode;
    } // getStartMode
    
    /* 
     * @see org.openjfx.devices.UCon.UConModulObject#populateView(javafx.scene.control.Tab)
     */
    @Override
    public void populateView(Tab view) {
        // Only IOException is caught. On failure the method returns before setObject, so the
        // controller never receives this object and the tab keeps its old content.
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            // Set the resource bundle for the FXMLLoader using the locale
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("UConCDE.fxml"));
            boosterView = (AnchorPane) loader.load();
            booster = (UConCDEController) loader.getController();
            view.setContent(boosterView);
            // add close feature here
            view.setClosable(true);

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The controller receives this object only after the view is already in the tab.
        booster.setObject(this);
    } // populateView
    
    @Override
    public void stop() {
        // Each task is cancelled and cleared only if set, and dev is nulled before the parent's
        // stop runs.
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        } // if

        if (task != null) {
            task.cancel();
            task = null;
        } // if
    
        dev = null;
    
        super.stop();
    } // stop

} // class UConCDE
