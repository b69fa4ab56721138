/*
 * Builds a small panel that names the active tool: a bold heading, then a label with the tool's
 * icon and localized name, and beside it a second panel that always shows the localized no-options
 * text. The constructor hands the viewer and tool to ToolPanel and then calls initComponents.
 * initComponents reads messages and the icon scale through the inherited viewer, and picks the
 * icon and caption by comparing the tool's name with fixed strings.
 */
package imageviewer.toolbar;

import imageviewer.ImageViewer;
import imageviewer.tool.Tool;
import imageviewer.util.SwingUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.layout.GroupLayout;

/**
 * Show some information about the active tool
 */
public class ActiveToolPanel extends ToolPanel {
    /**
     * Creates new active tool panel
     * @param viewer  the parent frame
     * @param dataSource the tool whose information is shown
     */
    public ActiveToolPanel( ImageViewer viewer, Tool dataSource ) {
        // The superclass constructor has to run first, because initComponents reads messages and
        // the icon scale through the viewer field it does not declare itself.
        super( viewer, dataSource );
        initComponents();
    }

    private void initComponents() {
        // The child components are created here rather than where their fields are declared, so
        // those fields stay null until the constructor has called this method.
        toolPanel = new JPanel();
        activeToolLabel = new JLabel();
        toolLabel = new JLabel();
        noOptionsPanel = new JPanel();
        noOptionsLabel = new JLabel();

        setPreferredSize( new Dimension( 150, 85 ) );
        setRequestFocusEnabled( false );
        setLayout( new FlowLayout( FlowLayout.LEFT, 3, 3 ) );

        toolPanel.setPreferredSize( new Dimension( 155, 80 ) );
        // OR-ing BOLD into the current style keeps any italic already on the font: PLAIN (0)
        // becomes BOLD (1), and ITALIC becomes BOLD|ITALIC.
        activeToolLabel.setFont( activeToolLabel.getFont().deriveFont( activeToolLabel.getFont().getStyle() | Font.BOLD ) );
        activeToolLabel.setText( viewer.appConfig.messages.getString( "tool.activeToolLabel" ) );

        // The Pan icon and caption are the default, so a tool whose name matches none of the
        // branches below keeps them.
        toolLabel.setText( viewer.appConfig.messages.getString( "tool.pan.name" ) );
        toolLabel.setIcon( SwingUtils.loadScaledIcon( "Pan.gif", viewer.settings.iconScale ) );
        
        // the measurement and annotation selection tools share one label
        if( dataSource.getName().equals( "Pan" ) ) {
            toolLabel.setIcon( SwingUtils.loadScaledIcon( "Pan.gif", viewer.settings.iconScale ) );
            toolLabel.setText( viewer.appConfig.messages.getString( "tool.pan.name" ) );
        } else if( dataSource.getName().equals( "SelMeasShape" ) ||
                   dataSource.getName().equals( "SelAnnotShape" ) ) {
            toolLabel.setIcon( SwingUtils.loadScaledIcon( "SelectAnnot.png", viewer.settings.iconScale ) );
            toolLabel.setText( viewer.appConfig.messages.getString( "tool.selectAnnot.name" ) );
        } else if( dataSource.getName().equals( "Cursor3D" ) ) {
            toolLabel.setIcon( SwingUtils.loadScaledIcon( "3DCursor.png", viewer.settings.iconScale ) );
            toolLabel.setText( viewer.appConfig.messages.getString( "tool.3dCursor.name" ) );   
        }
           
        // Swing Layout
        GroupLayout toolPanelLayout = new GroupLayout( toolPanel );
        toolPanel.setLayout( toolPanelLayout );
        // The trailing container gaps allow up to 32767, the largest short, so empty space takes
        // up any extra room to the right of and below the labels.
        toolPanelLayout.setHorizontalGroup( toolPanelLayout.createParallelGroup( 1 )
                .add( toolPanelLayout.createSequentialGroup()
                    .add( toolPanelLayout.createParallelGroup( 1 )
                        .add( activeToolLabel )
                        .add( toolLabel, -2, 137, -2 ) )
                    .addContainerGap( 18, 32767 ) ) );
        toolPanelLayout.setVerticalGroup( toolPanelLayout.createParallelGroup( 1 )
            .add( toolPanelLayout.createSequentialGroup()
                .add( activeToolLabel )
                .addPreferredGap( 0 )
                .add( toolLabel )
                .addContainerGap( 46, 32767 ) ) );

        // Under the left-aligned FlowLayout set above, the tool panel comes first and the
        // no-options panel follows it, wrapping to a new row when the width runs out; the
        // no-options panel is added whatever tool was passed in.
        add( toolPanel );

        noOptionsPanel.setPreferredSize( new Dimension( 155, 80 ) );
        noOptionsLabel.setText( viewer.appConfig.messages.getString( "tool.noOptionsLabel" ) );
    
        // Swing Layout
        GroupLayout noOptionsPanelLayout = new GroupLayout( noOptionsPanel );
        noOptionsPanel.setLayout( noOptionsPanelLayout );
        noOptionsPanelLayout.setHorizontalGroup( noOptionsPanelLayout.createParallelGroup( 1 )
            .add( noOptionsPanelLayout.createSequentialGroup()
                .add( noOptionsLabel )
                .addContainerGap( 42, 32767 ) ) );
        noOptionsPanelLayout.setVerticalGroup( noOptionsPanelLayout.createParallelGroup( 1 )
            .add( noOptionsPanelLayout.createSequentialGroup()
                .add( noOptionsLabel )
                .addContainerGap( 66, 32767 ) ) );
        add( noOptionsPanel );
    }

    private JLabel activeToolLabel;
    private JPanel toolPanel;
    private JLabel toolLabel;
    private JLabel noOptionsLabel;
    private JPanel noOptionsPanel;

}
