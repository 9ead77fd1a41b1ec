/*
 * Wraps a list of Summary entries; summarycount has no getter.
 */
package ir.ralvitra.ontime.core.model;

import java.util.List;

public class SummaryReport {
    private List<Summary> summary;
    private int summarycount;

    public List<Summary> getSummary() {
        return summary;
    }
}
