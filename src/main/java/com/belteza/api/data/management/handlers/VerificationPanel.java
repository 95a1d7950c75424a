/*
 * Walks the project's node tree once, at construction, and gathers every resource whose file does
 * not exist; nodes marked as symbolic links have their own resources skipped, though their
 * children are still searched. A modal dialog lists those paths, and Locate points the selected
 * resource at a chosen file or folder, changing the project's resource object itself. The list is
 * fixed after construction: relocated entries stay listed, and the chosen path is not checked.
 */
package com.belteza.api.data.management.handlers;

import com.belteza.api.Language;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog listing the resources of a project whose files were not found. The user points each
 * at its file; closing the dialog lets the caller go on.
 */
public class VerificationPanel {

	/**
	 * Holds the project's own resource objects, in the same order as the dialog's list model, so a
	 * list index also indexes this list.
	 */
	private final List<DBResource> missing = new ArrayList<DBResource>();

	public VerificationPanel(DBProject project) {
		collectMissing(project.getProjectNode());
	}

	private void collectMissing(DBNode node) {
		// A symbolic link's own resources are not checked, but recursion still descends into its
		// children.
		if (!node.symbolicLink) {
			for (DBResource resource : node.getResources()) {
				if (!resource.getFile().exists()) {
					missing.add(resource);
				}
			}
		}
		for (DBNode child : node.getChildren()) {
			collectMissing(child);
		}
	}

	public void showPanel() {
		// Modal: setVisible at the end blocks the caller until OK disposes the dialog or it is
		// closed.
		final JDialog dialog = new JDialog((Frame) LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "missing_resources"), true);
		final DefaultListModel<String> model = new DefaultListModel<String>();
		for (DBResource resource : missing) {
			model.addElement(resource.getPathString());
		}
		final JList<String> list = new JList<String>(model);
		JButton locate = new JButton(Language.getTranslatedText("Api", "locate_resource"));
		locate.addActionListener(e -> {
			// -1 when nothing is selected; the index test comes first, so then the chooser is
			// never shown.
			int index = list.getSelectedIndex();
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (index >= 0 && chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
				// Changes the project's resource in place and updates only the displayed text at
				// the same index.
				missing.get(index).setPath(chooser.getSelectedFile().toURI());
				model.set(index, missing.get(index).getPathString());
			}
		});
		JButton done = new JButton(Language.getTranslatedText("Api", "ok"));
		done.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(locate);
		buttons.add(done);
		dialog.getContentPane().add(new JLabel(Language.getTranslatedText("Api", "missing_resources_info")), BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(600, 300);
		dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
		dialog.setVisible(true);
	}

}
