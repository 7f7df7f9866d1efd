/*
 * Plain holder for the dialog's outcome: the comment, which may be null, and an attachment flag
 * string that stays "0" unless a setter changes it.
 */
package com.telvobex.eoshealthtransfer.dialog;

public class UploadDialogResult {

    private String kommentar;
    private String anlagenKnz = "0";


    public String getKommentar() {
        return this.kommentar;
    }

    public void setKommentar(final String kommentar) {
        this.kommentar = kommentar;
    }

    public String getAnlagenKnz() {
        return this.anlagenKnz;
    }

    public void setAnlagenKnz(final String anlagenKnz) {
        this.anlagenKnz = anlagenKnz;
    }


}
