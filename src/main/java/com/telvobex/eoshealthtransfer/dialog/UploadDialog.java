/*
 * Modal Swing dialog that asks for a free-text comment and a required choice between two radio
 * buttons on whether attachments follow by post. showDialog blocks on setVisible(true) until the
 * Ok handler stores the comment and hides and disposes the dialog. It then copies the selection
 * and the comment into an UploadDialogResult. While neither button is selected, Ok shows an
 * information message instead of closing.
 */
package com.telvobex.eoshealthtransfer.dialog;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class UploadDialog extends JDialog {

    private static final long serialVersionUID = 2622380954474768140L;
    JRadioButton              anlagenFolgenButton;
    JRadioButton              anlagenFolgenNichtButton;
    JTextField                kommentarField;
    /**
     * Set from the text field only when Ok closes the dialog, so it is null until then.
     */
    private String            kommentar;


    public UploadDialog(final Frame owner) {
        // Passing true makes the dialog modal, which is what lets showDialog wait for the user.
        super(owner, true);
        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        this.setSize(400, 200);
        this.setResizable(false);
        // The window's close control does nothing, so Ok with a radio choice is the only way to
        // dismiss the dialog.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        this.setTitle("Eoshealthupload");
        contentPane.add(new JLabel(" "));
        contentPane.add(new JLabel("Bitte geben Sie einen Kommentar ein"));
        this.kommentarField = new JTextField(18);
        contentPane.add(this.kommentarField);

        contentPane.add(new JLabel(" "));
        this.anlagenFolgenButton = new JRadioButton("Anlagen per Post folgen");
        contentPane.add(this.anlagenFolgenButton);

        this.anlagenFolgenNichtButton = new JRadioButton("Anlagen per Post folgen nicht");
        contentPane.add(this.anlagenFolgenNichtButton);
        // The group makes the two buttons exclusive; neither starts selected, which is the case
        // the Ok handler rejects.
        final ButtonGroup bGroup = new ButtonGroup();
        bGroup.add(this.anlagenFolgenButton);
        bGroup.add(this.anlagenFolgenNichtButton);

        contentPane.add(new JLabel(" "));
        final JButton btnOk = new JButton("Ok");
        btnOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!UploadDialog.this.anlagenFolgenButton.isSelected()
                        && !UploadDialog.this.anlagenFolgenNichtButton.isSelected()) {
                    // Shows the hint and leaves this dialog open, so the user must pick an option
                    // first.
                    UploadDialog.showAttachementInfoDlg();
                } else {
                    UploadDialog.this.kommentar = UploadDialog.this.kommentarField.getText();
                    UploadDialog.this.setVisible(false);
                    UploadDialog.this.dispose();
                }
            }
        });
        contentPane.add(btnOk);
        // pack resizes the dialog to its components' preferred size, replacing the 400 by 200 set
        // above.
        this.pack();
    }

    private static void showAttachementInfoDlg() {
        JOptionPane.showMessageDialog(null,
                                      "Bitte geben Sie an, ob Anlagen per Post folgen sollen, oder nicht.",
                                      "Hinweis",
                                      JOptionPane.INFORMATION_MESSAGE,
                                      null);
    }

    /**
     * Builds the result once the dialog closes: anlagenFolgenButton maps to "1",
     * anlagenFolgenNichtButton to "0", and the comment is kept as typed, possibly empty.
     */
    public UploadDialogResult showDialog() {
        final UploadDialogResult result = new UploadDialogResult();
        this.setVisible(true);
        if (this.anlagenFolgenButton.isSelected()) {
            result.setAnlagenKnz("1");
        }

        if (this.anlagenFolgenNichtButton.isSelected()) {
            result.setAnlagenKnz("0");
        }
        // kommentar is set only by the Ok handler, so it stays null if the dialog was hidden any
        // other way.
        result.setKommentar(this.kommentar);
        return result;
    }
}
