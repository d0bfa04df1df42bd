// Stand-in for Confluence's PluginLicense: only the members the plugins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

public interface PluginLicense {

    boolean isEvaluation();

    /** What is wrong with the licence (expired, wrong version, ...); none() for a good one. */
    Option<String> getError();

    ZonedDateTime getCreationZonedDate();

    Optional<ZonedDateTime> getExpiryZonedDate();
}
