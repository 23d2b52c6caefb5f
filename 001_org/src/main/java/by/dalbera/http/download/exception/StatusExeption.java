/*
 * Checked exception whose message is the status string passed in.
 */
package by.dalbera.http.download.exception;

public class StatusExeption extends Exception {

    public StatusExeption(String status) {
        super(status);
    }
}
