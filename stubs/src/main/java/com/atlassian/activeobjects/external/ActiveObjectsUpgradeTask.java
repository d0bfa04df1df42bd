// Stand-in for Confluence's ActiveObjectsUpgradeTask: only the members the plugins call.
package com.atlassian.activeobjects.external;

/** An upgrade step of a plugin's data model, run when the stored model is older than its version. */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
