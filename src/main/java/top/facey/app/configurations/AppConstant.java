package top.facey.app.configurations;

/**
 * Layout values for the grid view.
 */
public class AppConstant {

	// Number of columns of Grid View
	public final static int NUM_OF_COLUMNS = 3;

    // Gridview image padding
    public final static int GRID_PADDING = 2;

}
