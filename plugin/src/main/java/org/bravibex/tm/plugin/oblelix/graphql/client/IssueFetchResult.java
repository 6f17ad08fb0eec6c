package org.bravibex.tm.plugin.oblelix.graphql.client;

import java.util.List;

import org.bravibex.tm.plugin.oblelix.domain.GitLabInstanceType;
import org.bravibex.tm.plugin.oblelix.domain.GitLabIssue;
import org.bravibex.tm.plugin.oblelix.domain.PerimeterType;

/**
 * Issues fetched for a synchronisation, with the kind of perimeter they were read from and the
 * GitLab edition whose queries were used.
 */
public record IssueFetchResult(PerimeterType perimeterType, GitLabInstanceType instanceType, List<GitLabIssue> issues) {
}
