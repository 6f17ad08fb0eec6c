// Stand-in for GitLab: the data file that the GitLab stand-in answers from.
package org.bravibex.stub.gitlab;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON data file of the GitLab stand-in. Groups and projects are flat lists: the hierarchy comes from their
 * full paths, as in GitLab (group {@code acme/platform} is a sub-group of {@code acme}, project
 * {@code acme/platform/api} belongs to {@code acme/platform}). Numeric ids are database ids, unique per kind over
 * the whole file; global ids ({@code gid://gitlab/Issue/12}) are made from them. Labels are titles; issues refer
 * to milestones, iterations and epics by id and to users by username.
 *
 * @param metadata what {@code metadata} answers; {@code enterprise} chooses the Enterprise or Community schema
 * @param token the only token accepted (as {@code Authorization: Bearer <token>})
 * @param tokenUser username of the token's owner: the author of the notes created, who may update them
 * @param webUrl base of the web URLs; the stand-in's own address when absent
 */
@JsonIgnoreProperties("_comment")
public record GitLabData(Metadata metadata, String token, String tokenUser, String webUrl, List<User> users,
		List<Group> groups, List<Project> projects) {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public GitLabData {
		metadata = metadata != null ? metadata : new Metadata(true);
		users = orEmpty(users);
		groups = orEmpty(groups);
		projects = orEmpty(projects);
	}

	/**
	 * Reads a data file.
	 *
	 * @throws IOException when the stream cannot be read or is not a data file (unknown keys included)
	 */
	public static GitLabData read(InputStream in) throws IOException {
		return MAPPER.readValue(in, GitLabData.class);
	}

	/** A GitLab object whose {@code id} field answers a global id. */
	interface Gid {
		String gid();
	}

	public record Metadata(boolean enterprise) {
	}

	public record User(String username, String name) {
	}

	public record ProjectMember(long id, String user) implements Gid {
		public String gid() {
			return "gid://gitlab/ProjectMember/" + id;
		}
	}

	public record GroupMember(long id, String user) implements Gid {
		public String gid() {
			return "gid://gitlab/GroupMember/" + id;
		}
	}

	/** @param state {@code active} (default) or {@code closed}; dates as {@code yyyy-MM-dd} */
	public record Milestone(long id, String title, String state, String startDate, String dueDate) implements Gid {
		public Milestone {
			state = state != null ? state : "active";
		}

		public String gid() {
			return "gid://gitlab/Milestone/" + id;
		}
	}

	/** An iteration cadence of a group and its iterations. */
	public record Cadence(long id, String title, List<Iteration> iterations) implements Gid {
		public Cadence {
			iterations = orEmpty(iterations);
		}

		public String gid() {
			return "gid://gitlab/Iterations::Cadence/" + id;
		}
	}

	/** Its state (upcoming, current, closed) follows from its dates and today. */
	public record Iteration(long id, String title, String startDate, String dueDate) implements Gid {
		public String gid() {
			return "gid://gitlab/Iteration/" + id;
		}
	}

	public record Epic(long id, String title) implements Gid {
		public String gid() {
			return "gid://gitlab/Epic/" + id;
		}
	}

	/**
	 * A board; its scope (milestone and iteration ids, assignee username, label titles, weight) applies on an
	 * Enterprise instance only.
	 */
	public record Board(long id, String name, Long milestone, Long iteration, String assignee, List<String> labels,
			Integer weight, List<BoardList> lists) implements Gid {
		public Board {
			labels = orEmpty(labels);
			lists = orEmpty(lists);
		}

		public String gid() {
			return "gid://gitlab/Board/" + id;
		}
	}

	/**
	 * A board list: {@code label} (open issues with its label, the default when a label is given), {@code backlog}
	 * (open issues with none of the board's list labels) or {@code closed}.
	 */
	public record BoardList(long id, String listType, String label) implements Gid {
		public BoardList {
			listType = listType != null ? listType : label != null ? "label" : "backlog";
		}

		public String gid() {
			return "gid://gitlab/List/" + id;
		}
	}

	public record Group(long id, String fullPath, List<GroupMember> members, List<String> labels,
			List<Milestone> milestones, List<Cadence> iterationCadences, List<Epic> epics, List<Board> boards)
			implements Gid {
		public Group {
			members = orEmpty(members);
			labels = orEmpty(labels);
			milestones = orEmpty(milestones);
			iterationCadences = orEmpty(iterationCadences);
			epics = orEmpty(epics);
			boards = orEmpty(boards);
		}

		public String gid() {
			return "gid://gitlab/Group/" + id;
		}
	}

	public record Project(long id, String fullPath, List<ProjectMember> members, List<String> labels,
			List<Milestone> milestones, List<Board> boards, List<Issue> issues) implements Gid {
		public Project {
			members = orEmpty(members);
			labels = orEmpty(labels);
			milestones = orEmpty(milestones);
			boards = orEmpty(boards);
			issues = orEmpty(issues);
		}

		public String gid() {
			return "gid://gitlab/Project/" + id;
		}
	}

	/**
	 * An issue. Defaults: state {@code opened}, type {@code ISSUE}. Times as ISO 8601 ({@code 2024-01-31T10:00:00Z}),
	 * due date as {@code yyyy-MM-dd}; {@code labels} and {@code notes} are mutable lists (the mutations change them).
	 */
	public record Issue(long id, long iid, String title, String description, String state, String type,
			boolean confidential, String createdAt, String updatedAt, String closedAt, String dueDate, String author,
			List<String> assignees, List<String> labels, Long milestone, Long iteration, Long epic, Integer weight,
			String healthStatus, List<Note> notes) implements Gid {
		public Issue {
			state = state != null ? state : "opened";
			type = type != null ? type : "ISSUE";
			assignees = orEmpty(assignees);
			labels = new ArrayList<>(orEmpty(labels));
			notes = new ArrayList<>(orEmpty(notes));
		}

		public String gid() {
			return "gid://gitlab/Issue/" + id;
		}
	}

	/**
	 * A note of an issue, oldest first. Notes with the same {@code discussion} form a thread; a note without one
	 * starts its own (its discussion id is made from its id). System notes cannot be edited.
	 */
	public record Note(long id, String body, String author, boolean system, String discussion)
			implements Gid {
		public Note {
			// GitLab's discussion ids are 40 hex digits. Here a note without one gets its own id
			// in hex, zero-padded to 40 digits; for example, id 26 gives 38 zeros followed by
			// "1a".
			discussion = discussion != null ? discussion : "%040x".formatted(id);
		}

		public String gid() {
			return "gid://gitlab/Note/" + id;
		}

		Note withBody(String newBody) {
			return new Note(id, newBody, author, system, discussion);
		}
	}

	private static <T> List<T> orEmpty(List<T> list) {
		return list != null ? list : List.of();
	}
}
