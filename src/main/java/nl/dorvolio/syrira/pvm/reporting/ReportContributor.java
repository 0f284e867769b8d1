package nl.dorvolio.syrira.pvm.reporting;

import java.util.Map;

/**
 * Report parts contributor to extend/build report
 */
public interface ReportContributor {
    /**
     * Add contribution by putting key/value objects that help filling the report into the resultMap.
     * @param resultMap the report context
     * @return name of the contribution
     */
    public String addContribution(Map<String, Object> resultMap);
}
