/*
 * Shows a non-modal dialog whose source box picks either the one local manager or a network
 * manager built for the selected point server, and lists that source's projects. Each button runs
 * its action, logs any exception and then reloads the list, and buttons marked local-only are
 * disabled while a server is browsed, so only opening works against a server. Opening and creating
 * unload the objects of every registered data handler before making the manager and project
 * current in DBManager. New projects and saves always go through the local manager. The widgets
 * are built once, and the source list is refilled on every show.
 */
package com.belteza.api.data.management.handlers;

import com.belteza.api.Language;
import com.belteza.api.coordinates.SystemCoordinates;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.osgi.framework.BundleContext;

/**
 * The program's project manager: a dialog listing the projects of the local database or of a point
 * server from PointServerList, with the actions of the managers (new, open, save, rename, delete,
 * export, import, package). Only opening is offered for a point server.
 */
public class ProjectManager implements ProjectManagerInterface {

	private final BundleContext context;
	/**
	 * refresh compares the browsed manager with this instance by identity, so browsedManager must
	 * return this very object for the local source.
	 */
	private final DBManager_Local local = new DBManager_Local();
	/**
	 * Built by the first showManager call and reused by later calls.
	 */
	private JDialog dialog;
	private final JComboBox<Object> sources = new JComboBox<Object>();
	private final DefaultListModel<DBProject> projects = new DefaultListModel<DBProject>();
	private final JList<DBProject> list = new JList<DBProject>(projects);
	/**
	 * refresh disables these buttons whenever a point server is the browsed source.
	 */
	private final List<JButton> localActions = new ArrayList<JButton>();

	public ProjectManager(BundleContext context) {
		this.context = context;
	}

	public void showManager() {
		// Widgets are built only on the first call; later calls only refill the sources and show
		// the dialog again.
		if (dialog == null) {
			dialog = new JDialog((Frame) LayoutHelper.getMainFrame(), text("project_manager"), false);
			JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
			addButton(buttons, "new_project", true, this::newProject);
			addButton(buttons, "open_project", false, this::openProject);
			addButton(buttons, "save_project", true, this::saveProject);
			addButton(buttons, "rename_project", true, this::renameProject);
			addButton(buttons, "delete_project", true, this::deleteProject);
			addButton(buttons, "export", true, () -> exportProject(false));
			addButton(buttons, "import_project", true, this::importProject);
			addButton(buttons, "package_project", true, () -> exportProject(true));
			// Each change of the chosen source reloads the project list and the button states.
			sources.addActionListener(e -> refresh());
			JPanel east = new JPanel(new BorderLayout());
			east.add(buttons, BorderLayout.NORTH);
			dialog.getContentPane().add(sources, BorderLayout.NORTH);
			dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
			dialog.getContentPane().add(east, BorderLayout.EAST);
			dialog.setSize(520, 400);
			dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
		}
		// Refilled on each show, so servers added to PointServerList since the last show appear;
		// the local database is always the first entry.
		sources.removeAllItems();
		sources.addItem(text("local_database"));
		for (PointServer server : PointServerList.getAllPointServers()) {
			sources.addItem(server);
		}
		dialog.setVisible(true);
	}

	private void addButton(JPanel panel, String key, boolean localOnly, Runnable action) {
		JButton button = new JButton(text(key));
		// refresh runs even after a failed action, so the list shows whatever the action managed
		// to change before it threw.
		button.addActionListener(e -> {
			try {
				action.run();
			} catch (Exception ex) {
				LogHelper.logError(ProjectManager.class, ex.getStackTrace());
			}
			refresh();
		});
		if (localOnly) {
			localActions.add(button);
		}
		panel.add(button);
	}

	private static String text(String key) {
		return Language.getTranslatedText("Api", key);
	}

	// The manager of the source chosen in the dialog
	private DBManagerInterface browsedManager() {
		// A new network manager is built on every call, so nothing set on one survives to the next
		// call; the instance passed to open is the one that becomes DBManager's manager.
		if (sources.getSelectedItem() instanceof PointServer) {
			DBManager_Network network = new DBManager_Network();
			network.setLocation(URI.create(((PointServer) sources.getSelectedItem()).getURL()));
			return network;
		}
		return local;
	}

	private void refresh() {
		DBManagerInterface manager = browsedManager();
		for (JButton button : localActions) {
			// Identity test: only the shared local instance enables the local-only buttons.
			button.setEnabled(manager == local);
		}
		projects.clear();
		for (DBProject project : manager.getAvailableProjects()) {
			projects.addElement(project);
		}
	}

	private String askName(String initial) {
		// Cancel and a blank answer both give null, which callers treat as cancel; " Site A "
		// becomes "Site A".
		String name = JOptionPane.showInputDialog(dialog, text("project_name"), initial);
		return name == null || name.trim().isEmpty() ? null : name.trim();
	}

	// Removes every loaded object of every data handler
	private void unloadAll() {
		// Handlers are looked up afresh on each call, so handlers registered since the last call
		// are included.
		for (Object service : DBManagerHelper.getServices(context, DataObjectHandlerInterface.class)) {
			DataObjectHandlerInterface handler = (DataObjectHandlerInterface) service;
			for (DataObject object : handler.getAllLoadedObjects()) {
				handler.unload(object);
			}
		}
	}

	private void newProject() {
		String name = askName("");
		if (name != null) {
			// Unloading first keeps the previous project's objects out of the save below, which
			// gathers whatever is loaded.
			unloadAll();
			// A new project always belongs to the local manager, even while a server is browsed.
			DBManager.setManager(local);
			DBManager.setCurrentProject(local.newProject(name));
			local.saveProject(context, DBManager.getCurrentProject(), DBManagerHelper.getAllDataObjects(context));
		}
	}

	private void openProject() {
		DBProject selected = list.getSelectedValue();
		// With no selection nothing happens; the warning appears only when the manager returns no
		// project.
		if (selected != null && !open(browsedManager(), selected)) {
			JOptionPane.showMessageDialog(dialog, text("open_failed"), text("warning"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Opens the project through the manager, which becomes the one in use: the loaded objects are
	 * replaced by the project's, recreated by the data handlers, and its coordinate system is
	 * restored. False when the project could not be read.
	 */
	boolean open(DBManagerInterface manager, DBProject selected) {
		// Nothing is unloaded until the read succeeds, so a failed open leaves the current project
		// and its objects untouched.
		DBProject project = manager.openProject(selected);
		if (project == null) {
			return false;
		}
		unloadAll();
		DBManager.setManager(manager);
		DBManager.setCurrentProject(project);
		// Each node is recreated by the first handler that accepts it
		for (DBNode node : project.getProjectNode().getChildren()) {
			// Handlers are tried in service lookup order; a node that no handler accepts is
			// skipped without notice.
			for (Object handler : DBManagerHelper.getServices(context, DataObjectHandlerInterface.class)) {
				if (((DataObjectHandlerInterface) handler).createObjectDBNode(node) != null) {
					break;
				}
			}
		}
		// It takes no project argument, so it runs only after the new project has been made
		// current.
		SystemCoordinates.fromDBProject();
		return true;
	}

	private void saveProject() {
		// With no current project, a name is asked and a local project is created; cancelling
		// aborts the save. Unlike newProject, nothing is unloaded, so the objects loaded now go
		// into it.
		if (DBManager.getCurrentProject() == null) {
			String name = askName("");
			if (name == null) {
				return;
			}
			DBManager.setCurrentProject(local.newProject(name));
		}
		// The write always goes through the local manager, whichever manager opened the current
		// project.
		local.saveProject(context, DBManager.getCurrentProject(), DBManagerHelper.getAllDataObjects(context));
	}

	private void renameProject() {
		DBProject selected = list.getSelectedValue();
		// A null selection skips the name dialog.
		String name = selected == null ? null : askName(selected.getName());
		if (name != null) {
			local.renameProject(selected, name);
			DBProject current = DBManager.getCurrentProject();
			// The open project is renamed in memory only when it came from the local manager and
			// has the selected project's name, so a server project with the same name is left
			// alone.
			if (current != null && DBManager.getManager() instanceof DBManager_Local && selected.getName().equals(current.getName())) {
				current.setName(name);
			}
		}
	}

	private void deleteProject() {
		DBProject selected = list.getSelectedValue();
		// Only a Yes answer deletes; No or closing the confirmation keeps the project.
		if (selected != null && JOptionPane.showConfirmDialog(dialog, text("confirm_delete") + " " + selected.getName(),
				text("warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			local.deleteProject(selected);
		}
	}

	// Exports (.a4d) or packages the selected project into a chosen folder
	private void exportProject(boolean asPackage) {
		DBProject selected = list.getSelectedValue();
		if (selected == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
			Path folder = chooser.getSelectedFile().toPath();
			// Asked after the folder is chosen; the answer decides whether resource files go with
			// the project.
			boolean resources = JOptionPane.showConfirmDialog(dialog, text("include_resources"), text("export"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			if (asPackage) {
				// Argument order differs from exportProject below: folder first, then project.
				local.packageProject(folder, selected, resources);
			} else {
				local.exportProject(selected, folder, resources);
			}
		}
	}

	private void importProject() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("A4D", "a4d"));
		if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// Success is judged by the project count alone: 4 projects before and 4 after brings
			// up the refusal warning.
			int before = local.getAvailableProjects().size();
			local.importProject(file.toPath());
			// The manager never overwrites a project of the same name
			if (local.getAvailableProjects().size() == before) {
				JOptionPane.showMessageDialog(dialog, text("import_refused"), text("warning"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

}
