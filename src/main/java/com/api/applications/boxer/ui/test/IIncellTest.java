package com.api.applications.boxer.ui.test;

/**
 * A test the test dialog runs: it takes its arguments, describes itself and runs.
 */
public interface IIncellTest
{
    /**
     * @param args the arguments in properties syntax, e.g. "mode=suite\nrepeat=1"
     */
    void setArgs(String args);

    /**
     * @return the HTML description the dialog shows
     */
    String getDescription();

    /**
     * Runs the test; it reports through its dialog's setResults.
     */
    void exec();
}
