package imageviewer.ui;

import imageviewer.ImageViewer;
import imageviewer.util.SwingUtils;

import renlador.model.DicomTree;

import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;

/**
 * Single-selection tree over a FindTreeModel. It never toggles on click and uses the large-model
 * setting.
 */
public class ImageTree extends JTree
{
	// Fields
	// ----------------------------------------------------------------------------
	private ImageViewer			viewer			= null;
	private DicomTree	root	= null;

	// Constructors
	// ----------------------------------------------------------------------------
	public ImageTree(ImageViewer viewer, DicomTree root)
	{
		super(new FindTreeModel(viewer, root));
		setFont(SwingUtils.defaultFont);
		// -1 turns off expand and collapse by mouse clicks.
		setToggleClickCount(-1);
		setCellRenderer(new TreeNodeRenderer(viewer));
		setLargeModel(true);
		// The first row is expanded, so the first level below the root is visible.
		expandRow(0);
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.viewer = viewer;
		this.root = root;
	}

	// Public Methods
	// ----------------------------------------------------------------------------
	/**
	 * Sets the data to be used for displaying results. The data
	 * is handed to the tree model, which represents the search
	 * hierarchy structure.
	 *
	 * @param root The data source for the image tree.
	 */
	public void loadTree(DicomTree root)
	{
		this.root = root;
		((FindTreeModel) getModel()).setDataSource(root);
	}

	/**
	 * Exceptions from a look-and-feel change are ignored so that updateUI never throws.
	 */
	public void updateUI()
	{
		try
		{
			super.updateUI();
		}
		catch (Exception x)
		{
		}
	}
}
