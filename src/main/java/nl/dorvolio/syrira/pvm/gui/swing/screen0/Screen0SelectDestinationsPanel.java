/*
 * Shows the destinations in a three-column table (check box, name, description) under a translated
 * title and subtitle, and keeps the wizard's Next button in step with the checks. RoutesTableModel
 * reads and writes the shared Destinations object directly, so a check in the table changes that
 * object. The panel listens to the model and, on each change, asks its descriptor's wizard to
 * enable Next only while at least one destination is checked. With singleChoice, checking a row
 * first unchecks all others, and a starting state with more than one check is cleared.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen0;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.Destinations;
import nl.dorvolio.syrira.pvm.gui.swing.ScreenPanel;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * The Screen0SelectDestinationsPanel class shows a title and a table with the
 * available destinations. With singleChoice only one destination can be
 * checked.
 *
 *
 */
@SuppressWarnings("serial")
public class Screen0SelectDestinationsPanel extends ScreenPanel implements TableModelListener {
	private static final long serialVersionUID = 1L;
	private ITranslator translator;
	private Destinations destinations;
	/**
	 * Built once by createRoutes over routesModel; rows map by index to destinations.
	 */
	private JTable routes = null;
	private RoutesTableModel routesModel = null;
	/**
	 * Set after construction by the descriptor; tableChanged dereferences it, so model events must
	 * only occur after setDescriptor.
	 */
	private Screen0SelectDestinationsDescriptor descriptor;
	private boolean singleChoice = false;

	/**
	 * One shared renderer instance used for every gray cell of non-editable rows.
	 */
	private GrayTextRenderer grayTextColorRenderer = new GrayTextRenderer();

	class GrayTextRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValue(final Object value) {
			// The gray foreground is set on every call, so each cell it paints is gray.
			setForeground(Color.GRAY);
			setText(value.toString());
		}
	}

	class RoutesTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults only; initializeModel passes translated names through the second constructor.
		 */
		private String[] columnNames = { "Enabled", "Name", "Description" };
		private Destinations destinations = null;

		public RoutesTableModel(Destinations destinations) {
			this.destinations = destinations;
		}

		public RoutesTableModel(Destinations destinations, String[] columnNames) {
			this.destinations = destinations;
			this.columnNames = columnNames;
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Counts the destinations whose check is set, e.g. two checked out of five gives 2.
		 */
		public int getCheckedCount() {
			return destinations.getAllDestinations().stream().filter(destination -> destination.isChecked())
					.collect(Collectors.toList()).size();
		}

		@Override
		public int getRowCount() {
			return destinations.size();
		}

		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Column 0 yields a Boolean, 1 the name, 2 the description; any other column, or a
			// null destination, yields null.
			Object result = null;
			final Destination dest = destinations.get(row);
			if (dest != null) {
				if (col == 0) {
					result = dest.isChecked();
				}
				if (col == 1) {
					result = dest.getName();
				}
				if (col == 2) {
					result = dest.getDescription();
				}
			}
			return result;
		}

		/**
		 * JTable uses this method to determine the default renderer/editor for each
		 * cell. If we didn't implement this method, then the first column would contain
		 * text ("true"/"false"), rather than a check box.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Class getColumnClass(int c) {
			// Takes the class from row 0's value, so column 0 reports Boolean and gets a check
			// box.
			return getValueAt(0, c).getClass();
		}

		/**
		 * Only the check column of an editable destination can be edited.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			return col == 0 && (destinations.get(row).isEditable());
		}

		/**
		 * Unchecks every destination and fires a full data change, which reaches tableChanged once
		 * the panel is registered as listener.
		 */
		public void clear() {
			destinations.getAllDestinations().forEach(destination -> destination.setChecked(false));
			fireTableDataChanged();
		}

		/**
		 * Checks or unchecks a destination. With singleChoice all other checks are
		 * cleared first.
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			if (col == 0) {
				if (singleChoice) {
					// unselect other selected items
					destinations.getAllDestinations().forEach(destination -> {
						if (destination.isChecked()) {
							destination.setChecked(false);
						}
						fireTableDataChanged();
					});
				}
				// Parses the value's text, so Boolean.TRUE or "true" checks the row and anything
				// else unchecks it.
				destinations.setChecked(row, Boolean.parseBoolean(value.toString()));
				// This event reaches tableChanged, which re-evaluates the Next button.
				fireTableCellUpdated(row, col);
			}
		}

		public boolean hasCheckedRows() {
			return getCheckedCount() > 0;
		}

		public void setColumnNames(String[] columnNames) {
			this.columnNames = columnNames;
		}

	}

	/**
	 * Screen0 panel is initialized with a destination and a singleChoice indicator
	 *
	 * @param destinations
	 * @param singleChoice Only one destination check can be made. Otherwise a multi
	 *                     destination selection is possible.
	 */
	public Screen0SelectDestinationsPanel(final ITranslator translator, final Destinations destinations,
			String logoLocation, Boolean singleChoice) {
		super(logoLocation);
		this.translator = translator;
		this.destinations = destinations;
		this.singleChoice = singleChoice;
		initialize();
	}

	private void initialize() {
		// The model must exist before createRoutes, because the table is built on routesModel.
		initializeModel();
		createRoutes();
		final JPanel headerPanel = createHeaderPanel();

		final BorderLayout bl = new BorderLayout();

		setLayout(bl);
		// panelWidth and panelHeight come from ScreenPanel.
		setSize(panelWidth, panelHeight);
		setPreferredSize(new Dimension(panelWidth, panelHeight));
		add(headerPanel, BorderLayout.NORTH);

		final JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));

		final JScrollPane routesPane = new JScrollPane(routes);
		centerPanel.setOpaque(true);
		centerPanel.add(routesPane);

		final JPanel auxPanel = new JPanel();
		auxPanel.setLayout(new BorderLayout());

		auxPanel.add(centerPanel);
		add(auxPanel, BorderLayout.CENTER);

		addDebugBorders();

		initializeWindowTitles();
	}

	/**
	 * Column headers come from the translator, not from the model's English defaults.
	 */
	private void initializeModel() {
		final String[] colNames = { translator.getText("wizard.screen0.column.route.enabled"),
				translator.getText("wizard.screen0.column.route.name"),
				translator.getText("wizard.screen0.column.route.description") };
		routesModel = new RoutesTableModel(destinations, colNames);
		// Only one check allowed.
		if (singleChoice && routesModel.getCheckedCount() > 1) {
			routesModel.clear();
		}
	}

	private void initializeWindowTitles() {
		// The title is indented by two spaces, the subtitle by four.
		final String indent = "  ";
		taTitle.setText(indent + translator.getText("wizard.screen0.title"));
		taSubtitle.setText(indent + indent + translator.getText("wizard.screen0.subtitle"));
	}

	private void createRoutes() {
		if (routes == null) {
			routes = new JTable(routesModel) {
				@Override
				public TableCellRenderer getCellRenderer(int row, int column) {
					// Name and description of a non-editable row render gray; the check column
					// keeps the default Boolean renderer.
					if (!destinations.get(row).isEditable() && column > 0) {
						return grayTextColorRenderer;
					}
					return super.getCellRenderer(row, column);
				}

			};
			routes.setAutoscrolls(true);
			routes.getColumnModel().getColumn(0).setMaxWidth(100);
			routes.getColumnModel().getColumn(1).setMaxWidth(232);
			routes.getColumnModel().getColumn(2).setMaxWidth(464);
			// Registers the panel so every model change updates the Next button.
			routes.getModel().addTableModelListener(this);
		}
	}

	public void setDescriptor(final Screen0SelectDestinationsDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public void tableChanged(final TableModelEvent e) {
		// Next is enabled only while at least one row is checked.
		descriptor.getWizard().setNextFinishButtonEnabled(routesModel.hasCheckedRows());
	}

}
