/*
 * Caches work reports and work report templates in two in-process synchronized lists behind the
 * WorkReportCache contract. addAll and addTemplates fill the lists in bulk, and clear and
 * clearTemplates empty them. merge applies one report at a time, keyed by uuid: an update keeps
 * the report's slot and a new report goes first. Lookups scan under each list's own lock, and
 * getWorkReports and getTemplates hand out the live lists.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.WorkReport;

public class WorkReportMemoryCache extends WorkReportCache {

    private final List<WorkReport> workReports = Collections.synchronizedList(new ArrayList<>());
    private final List<WorkReport> templates = Collections.synchronizedList(new ArrayList<>());


    public WorkReportMemoryCache(CoreClient client) {
        super(client);
    }


    @Override
    public void clear() {
        // Clearing also nulls the inherited lastModified field. The template list is left
        // untouched.
        lastModified = null;
        workReports.clear();
    }


    @Override
    public void addAll(List<WorkReport> workReportList) {
        workReports.addAll(workReportList);
    }


    @Override
    public void clearTemplates() {
        templates.clear();
    }


    @Override
    public void addTemplates(List<WorkReport> workReportList) {
        templates.addAll(workReportList);
    }


    @Override
    public WorkReport merge(WorkReport workReport) {
        // getByUuid synchronizes on the same list again. Java monitors are reentrant, so the
        // nested lock does not deadlock, and the lookup, remove and insert act as one step.
        synchronized (workReports) {
            WorkReport existingWorkReport = getByUuid(workReport.getUuid());
            if (existingWorkReport != null) {
                // The index is read before removal so the new version lands in the old slot.
                // Example: updating the report at index 2 of five puts the new one back at index
                // 2; a deleted one just leaves four.
                int position = workReports.indexOf(existingWorkReport);
                workReports.remove(existingWorkReport);
                if (!workReport.isDeleted()) {
                    workReports.add(position, workReport);
                }
            } else {
                if (!workReport.isDeleted()) {
                    // New reports go to the front at index 0, unlike the appends in the route and
                    // reservation caches.
                    workReports.add(0, workReport);
                }
            }
        }

        return workReport;
    }


    @Override
    public void remove(WorkReport workReport) {
        workReports.remove(workReport);
    }


    @Override
    public WorkReport getById(long id) {
        synchronized (workReports) {
            for (WorkReport wr : workReports) {
                // The null check guards the unboxing done by ==, which compares the Long's value
                // with the long argument.
                if (wr.getId() != null && wr.getId() == id) {
                    return wr;
                }
            }
        }

        return null;
    }


    @Override
    public WorkReport getByUuid(String uuid) {
        synchronized (workReports) {
            for (WorkReport workReport : workReports) {
                // Calls equals on the argument, so reports without a uuid are skipped.
                if (uuid.equals(workReport.getUuid())) {
                    return workReport;
                }
            }
        }
        return null;
    }


    @Override
    public boolean isEmpty() {
        return workReports.isEmpty();
    }


    @Override
    public int size() {
        return workReports.size();
    }


    /**
     * Exposes the live list, not a copy. Callers iterating it must synchronize on it, as this
     * class does.
     */
    public List<WorkReport> getWorkReports() { return workReports; }


    @Override
    public List<WorkReport> getTemplates() {
        return templates;
    }


    @Override
    public WorkReport getTemplateById(Long id) {
        if (id == null) {
            return null;
        }

        synchronized (templates) {
            for (WorkReport template : templates) {
                if (id.equals(template.getId())) {
                    return template;
                }
            }
        }

        return null;
    }


    @Override
    public WorkReport getTemplateByTitle(String title) {
        if (title == null) {
            return null;
        }

        synchronized (templates) {
            for (WorkReport template : templates) {
                // Returns the first template whose title matches exactly, with case taken into
                // account.
                if (title.equals(template.getTitle())) {
                    return template;
                }
            }
        }

        return null;
    }

}
