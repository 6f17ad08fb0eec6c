// Stand-in for GitLab: its GraphQL API (the gitlab-graphql module's schema.sdl), answered from a data file.
package org.bravibex.stub.gitlab;

import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsFirst;
import static java.util.Comparator.nullsLast;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bravibex.stub.gitlab.GitLabData.Board;
import org.bravibex.stub.gitlab.GitLabData.BoardList;
import org.bravibex.stub.gitlab.GitLabData.Cadence;
import org.bravibex.stub.gitlab.GitLabData.Epic;
import org.bravibex.stub.gitlab.GitLabData.Gid;
import org.bravibex.stub.gitlab.GitLabData.Group;
import org.bravibex.stub.gitlab.GitLabData.Issue;
import org.bravibex.stub.gitlab.GitLabData.Iteration;
import org.bravibex.stub.gitlab.GitLabData.Milestone;
import org.bravibex.stub.gitlab.GitLabData.Note;
import org.bravibex.stub.gitlab.GitLabData.Project;
import org.bravibex.stub.gitlab.GitLabData.ProjectMember;
import org.bravibex.stub.gitlab.GitLabData.User;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLContext;
import graphql.GraphqlErrorBuilder;
import graphql.execution.CoercedVariables;
import graphql.execution.DataFetcherResult;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLSchemaElement;
import graphql.schema.GraphQLTypeVisitorStub;
import graphql.schema.PropertyDataFetcher;
import graphql.schema.SchemaTransformer;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.ScalarInfo;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.TypeRuntimeWiring;
import graphql.language.ObjectTypeDefinition;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;
import graphql.util.TreeTransformerUtil;

/**
 * The GraphQL API of the stand-in over one {@link GitLabData}: the schema is built from {@code schema.sdl}; on a
 * Community instance ({@code metadata.enterprise} false) the fields, arguments and input fields that the schema
 * describes as "Enterprise Edition only" are removed, so Premium operations fail validation as on GitLab CE.
 * Connections page with {@code first}/{@code after} (at most 100 nodes, as GitLab) and count every match. Mutations
 * add and update notes in the data, which later queries return, and run their label quick actions.
 */
final class GitLabGraph {

	/** GitLab's message for a missing object or a missing permission. */
	static final String NOT_FOUND = "The resource that you are attempting to access does not exist or you don't have permission to perform this action";
	private static final String ENTERPRISE_ONLY = "Enterprise Edition only";
	private static final int MAX_PAGE_SIZE = 100;
	private static final String CURSOR_PREFIX = "offset:";
	private static final Pattern QUICK_ACTION = Pattern.compile("/(label|unlabel)(\\s.*)?");
	private static final Pattern LABEL_REFERENCE = Pattern.compile("~\"([^\"]+)\"|~(\\S+)");

	private final GitLabData data;
	private final String webUrl;
	private final GraphQL graphQL;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Project> projects = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<Long, Issue> issues = new HashMap<>();
	private final Map<Long, Project> projectOfIssue = new HashMap<>();
	private final Map<Long, Issue> issueOfNote = new HashMap<>();
	private final Map<Long, Milestone> milestones = new HashMap<>();
	private final Map<Long, Object> ownerOfMilestone = new HashMap<>();
	private final Map<Long, Iteration> iterations = new HashMap<>();
	private final Map<Long, Cadence> cadenceOfIteration = new HashMap<>();
	private final Map<Long, Epic> epics = new HashMap<>();
	private final Map<Long, Object> ownerOfBoard = new HashMap<>();
	private final Map<Long, BoardList> lists = new HashMap<>();
	private final Map<Long, Board> boardOfList = new HashMap<>();
	private long lastNoteId;

	/**
	 * Indexes the data and builds the schema for its edition.
	 *
	 * @param defaultWebUrl base of web URLs when the data gives none
	 * @param sdl the text of {@code schema.sdl}
	 * @throws IllegalArgumentException when the data has no token or refers to something it does not hold
	 */
	GitLabGraph(GitLabData data, String defaultWebUrl, String sdl) {
		if (data.token() == null || data.token().isBlank()) {
			throw new IllegalArgumentException("The data file gives no token");
		}
		this.data = data;
		this.webUrl = data.webUrl() != null ? data.webUrl() : defaultWebUrl;
		data.users().forEach(user -> users.put(user.username(), user));
		for (Group group : data.groups()) {
			groups.put(group.fullPath(), group);
			index(group, group.milestones(), group.boards());
			group.epics().forEach(epic -> epics.put(epic.id(), epic));
			group.iterationCadences().forEach(cadence -> cadence.iterations().forEach(iteration -> {
				iterations.put(iteration.id(), iteration);
				cadenceOfIteration.put(iteration.id(), cadence);
			}));
		}
		for (Project project : data.projects()) {
			projects.put(project.fullPath(), project);
			index(project, project.milestones(), project.boards());
			for (Issue issue : project.issues()) {
				issues.put(issue.id(), issue);
				projectOfIssue.put(issue.id(), project);
				issue.notes().forEach(note -> issueOfNote.put(note.id(), issue));
			}
		}
		lastNoteId = issueOfNote.keySet().stream().mapToLong(Long::longValue).max().orElse(0);
		checkReferences();
		TypeDefinitionRegistry registry = new SchemaParser().parse(sdl);
		GraphQLSchema schema = new SchemaGenerator().makeExecutableSchema(registry, wiring(registry));
		graphQL = GraphQL.newGraphQL(data.metadata().enterprise() ? schema : communityEdition(schema)).build();
	}

	String token() {
		return data.token();
	}

	boolean enterprise() {
		return data.metadata().enterprise();
	}

	/** Runs one GraphQL request; requests run one at a time, so mutations and queries see a consistent state. */
	synchronized ExecutionResult execute(String query, Map<String, Object> variables, String operationName) {
		return graphQL.execute(ExecutionInput.newExecutionInput().query(query)
			.variables(variables != null ? variables : Map.of()).operationName(operationName).build());
	}

	private void index(Object owner, List<Milestone> ownMilestones, List<Board> ownBoards) {
		ownMilestones.forEach(milestone -> {
			milestones.put(milestone.id(), milestone);
			ownerOfMilestone.put(milestone.id(), owner);
		});
		ownBoards.forEach(board -> {
			ownerOfBoard.put(board.id(), owner);
			board.lists().forEach(list -> {
				lists.put(list.id(), list);
				boardOfList.put(list.id(), board);
			});
		});
	}

	/** Resolves every reference of the data once, so that a wrong one fails at load and not in a query. */
	private void checkReferences() {
		data.groups().forEach(group -> group.members().forEach(member -> find(users, member.user(), "user")));
		for (Project project : data.projects()) {
			project.members().forEach(member -> find(users, member.user(), "user"));
			for (Issue issue : project.issues()) {
				if (issue.title() == null || issue.createdAt() == null || issue.updatedAt() == null || issue.author() == null) {
					throw new IllegalArgumentException("Issue " + issue.id() + " of the data file lacks a title, createdAt, updatedAt or author");
				}
				find(users, issue.author(), "user");
				issue.assignees().forEach(username -> find(users, username, "user"));
				issue.labels().forEach(title -> checkLabel(project, title));
				find(milestones, issue.milestone(), "milestone");
				find(iterations, issue.iteration(), "iteration");
				find(epics, issue.epic(), "epic");
				issue.notes().forEach(note -> find(users, note.author(), "user"));
			}
		}
		for (Object owner : Stream.concat(groups.values().stream(), projects.values().stream()).toList()) {
			for (Board board : boards(owner)) {
				board.labels().forEach(title -> checkLabel(owner, title));
				board.lists().stream().filter(list -> list.label() != null).forEach(list -> checkLabel(owner, list.label()));
				find(milestones, board.milestone(), "milestone");
				find(iterations, board.iteration(), "iteration");
				find(users, board.assignee(), "user");
			}
		}
	}

	private static <K> void find(Map<K, ?> map, K key, String what) {
		if (key != null && !map.containsKey(key)) {
			throw new IllegalArgumentException("The data file refers to an unknown " + what + ": " + key);
		}
	}

	// ---- schema and wiring

	private RuntimeWiring wiring(TypeDefinitionRegistry registry) {
		RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring();
		registry.scalars().keySet().stream().filter(name -> !ScalarInfo.isGraphqlSpecifiedScalar(name))
			.forEach(name -> wiring.scalar(GraphQLScalarType.newScalar().name(name).coercing(new StringCoercing()).build()));
		DataFetcher<Object> globalId = env -> env.getSource() instanceof Gid gid ? gid.gid() : PropertyDataFetcher.fetching("id").get(env);
		registry.getTypes(ObjectTypeDefinition.class).stream()
			.filter(type -> type.getFieldDefinitions().stream().anyMatch(field -> field.getName().equals("id")))
			.forEach(type -> wiring.type(type.getName(), builder -> builder.dataFetcher("id", globalId)));
		wiring.type("MemberInterface", builder -> builder.typeResolver(env ->
			env.getSchema().getObjectType(env.getObject() instanceof ProjectMember ? "ProjectMember" : "GroupMember")));
		return wiring
			.type("Query", builder -> builder
				.dataFetcher("metadata", env -> data.metadata())
				.dataFetcher("project", env -> projects.get(env.<String>getArgument("fullPath")))
				.dataFetcher("group", env -> groups.get(env.<String>getArgument("fullPath")))
				.dataFetcher("issue", env -> issues.get(gidNumber(env.getArgument("id"), "Issue")))
				.dataFetcher("boardList", env -> lists.get(gidNumber(env.getArgument("id"), "List"))))
			.type("Mutation", builder -> builder
				.dataFetcher("createNote", this::createNote)
				.dataFetcher("updateNote", this::updateNote))
			.type("Project", builder -> ownerFetchers(builder)
				.dataFetcher("group", env -> parent(this.<Project>source(env).fullPath()))
				.dataFetcher("projectMembers", env -> page(members(source(env)), env)))
			.type("Group", builder -> ownerFetchers(builder)
				.dataFetcher("groupMembers", env -> page(members(source(env)), env))
				.dataFetcher("epics", env -> page(selfAndDescendants(source(env)).flatMap(group -> group.epics().stream()).toList(), env))
				.dataFetcher("descendantGroups", env -> page(selfAndDescendants(source(env))
					.filter(group -> group != env.getSource()).toList(), env)))
			.type(memberType("ProjectMember"))
			.type(memberType("GroupMember"))
			.type("Issue", builder -> builder
				.dataFetcher("webUrl", env -> webUrl(source(env)))
				.dataFetcher("projectId", env -> projectOfIssue.get(this.<Issue>source(env).id()).id())
				.dataFetcher("reference", env -> (Boolean.TRUE.equals(env.getArgument("full"))
					? projectOfIssue.get(this.<Issue>source(env).id()).fullPath() : "") + "#" + this.<Issue>source(env).iid())
				.dataFetcher("author", env -> users.get(this.<Issue>source(env).author()))
				.dataFetcher("assignees", env -> page(this.<Issue>source(env).assignees().stream().map(users::get).toList(), env))
				.dataFetcher("labels", env -> page(labelNodes(this.<Issue>source(env).labels()), env))
				.dataFetcher("milestone", env -> milestones.get(this.<Issue>source(env).milestone()))
				.dataFetcher("iteration", env -> iterations.get(this.<Issue>source(env).iteration()))
				.dataFetcher("epic", env -> epics.get(this.<Issue>source(env).epic()))
				.dataFetcher("notes", env -> page(this.<Issue>source(env).notes(), env)))
			.type("Note", builder -> builder
				.dataFetcher("url", env -> webUrl(issueOfNote.get(this.<Note>source(env).id())) + "#note_" + this.<Note>source(env).id())
				.dataFetcher("userPermissions", env -> Map.of("adminNote", canAdmin(source(env))))
				.dataFetcher("discussion", env -> Map.of("id", "gid://gitlab/Discussion/" + this.<Note>source(env).discussion())))
			.type("Milestone", builder -> builder
				.dataFetcher("expired", env -> isBefore(this.<Milestone>source(env).dueDate(), today())))
			.type("Iteration", builder -> builder
				.dataFetcher("state", env -> iterationState(source(env)))
				.dataFetcher("iterationCadence", env -> cadenceOfIteration.get(this.<Iteration>source(env).id())))
			.type("Board", builder -> builder
				.dataFetcher("milestone", env -> milestones.get(this.<Board>source(env).milestone()))
				.dataFetcher("iteration", env -> iterations.get(this.<Board>source(env).iteration()))
				.dataFetcher("assignee", env -> users.get(this.<Board>source(env).assignee()))
				.dataFetcher("labels", env -> page(labelNodes(this.<Board>source(env).labels()), env))
				.dataFetcher("lists", env -> page(this.<Board>source(env).lists(), env)))
			.type("BoardList", builder -> builder
				.dataFetcher("issues", env -> page(listIssues(source(env), env.getArgument("filters")), env)))
			.build();
	}

	/** The fields that projects and groups answer alike. */
	private TypeRuntimeWiring.Builder ownerFetchers(TypeRuntimeWiring.Builder builder) {
		return builder
			.dataFetcher("issues", env -> page(issues(source(env), env.getArguments()), env))
			.dataFetcher("labels", env -> page(labelNodes(labels(source(env), env)), env))
			.dataFetcher("milestones", env -> page(milestones(source(env), env), env))
			.dataFetcher("iterations", env -> page(iterations(source(env), env), env))
			.dataFetcher("boards", env -> page(boards(source(env)), env))
			.dataFetcher("board", env -> boards(source(env)).stream()
				.filter(board -> Objects.equals(gidNumber(env.getArgument("id"), "Board"), board.id())).findFirst().orElse(null));
	}

	private TypeRuntimeWiring memberType(String name) {
		return TypeRuntimeWiring.newTypeWiring(name)
			.dataFetcher("user", env -> users.get(username(env.getSource())))
			.build();
	}

	@SuppressWarnings("unchecked")
	private <T> T source(DataFetchingEnvironment env) {
		return (T) env.getSource();
	}

	/** Removes the fields, arguments and input fields that the schema describes as Enterprise Edition only. */
	private static GraphQLSchema communityEdition(GraphQLSchema schema) {
		return SchemaTransformer.transformSchema(schema, new GraphQLTypeVisitorStub() {
			@Override
			public TraversalControl visitGraphQLFieldDefinition(GraphQLFieldDefinition node, TraverserContext<GraphQLSchemaElement> context) {
				return remove(node.getDescription(), context);
			}

			@Override
			public TraversalControl visitGraphQLArgument(GraphQLArgument node, TraverserContext<GraphQLSchemaElement> context) {
				return remove(node.getDescription(), context);
			}

			@Override
			public TraversalControl visitGraphQLInputObjectField(GraphQLInputObjectField node, TraverserContext<GraphQLSchemaElement> context) {
				return remove(node.getDescription(), context);
			}

			private TraversalControl remove(String description, TraverserContext<GraphQLSchemaElement> context) {
				return description != null && description.contains(ENTERPRISE_ONLY) ? TreeTransformerUtil.deleteNode(context) : TraversalControl.CONTINUE;
			}
		});
	}

	/** GitLab's id scalars (and Time) travel as strings. */
	private static final class StringCoercing implements Coercing<String, String> {
		@Override
		public String serialize(Object value, GraphQLContext context, Locale locale) {
			return value.toString();
		}

		@Override
		public String parseValue(Object input, GraphQLContext context, Locale locale) {
			if (input instanceof String value) {
				return value;
			}
			throw new CoercingParseValueException("Expected a string but got " + input);
		}

		@Override
		public String parseLiteral(Value<?> input, CoercedVariables variables, GraphQLContext context, Locale locale) {
			if (input instanceof StringValue value) {
				return value.getValue();
			}
			throw new CoercingParseLiteralException("Expected a string but got " + input);
		}

		@Override
		public Value<?> valueToLiteral(Object input, GraphQLContext context, Locale locale) {
			return StringValue.of(input.toString());
		}
	}

	// ---- paging

	/**
	 * One page of a connection: {@code nodes}, {@code pageInfo} and {@code count} (all matches).
	 *
	 * @throws IllegalArgumentException when the cursor is not one this stand-in gave
	 */
	private static Map<String, Object> page(List<?> all, DataFetchingEnvironment env) {
		int from = env.getArgument("after") != null ? Math.min(offset(env.getArgument("after")) + 1, all.size()) : 0;
		Integer first = env.getArgument("first");
		int to = Math.min(all.size(), from + Math.clamp(first != null ? first : MAX_PAGE_SIZE, 0, MAX_PAGE_SIZE));
		Map<String, Object> pageInfo = new HashMap<>();
		pageInfo.put("hasNextPage", to < all.size());
		pageInfo.put("endCursor", from < to ? cursor(to - 1) : null);
		return Map.of("nodes", all.subList(from, to), "pageInfo", pageInfo, "count", all.size());
	}

	private static String cursor(int offset) {
		// A cursor here is the Base64 of "offset:" and a position in the list, not GitLab's
		// key-based cursor. A note added before a cursor therefore shifts the next page by one.
		return Base64.getEncoder().encodeToString((CURSOR_PREFIX + offset).getBytes(StandardCharsets.UTF_8));
	}

	private static int offset(String cursor) {
		try {
			String decoded = new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8);
			if (decoded.startsWith(CURSOR_PREFIX)) {
				return Integer.parseInt(decoded.substring(CURSOR_PREFIX.length()));
			}
		} catch (IllegalArgumentException invalid) {
			// answered below
		}
		throw new IllegalArgumentException("Please provide a valid cursor");
	}

	// ---- hierarchy

	private Group parent(String fullPath) {
		int slash = fullPath.lastIndexOf('/');
		return slash < 0 ? null : groups.get(fullPath.substring(0, slash));
	}

	private static String fullPath(Object owner) {
		return owner instanceof Project project ? project.fullPath() : ((Group) owner).fullPath();
	}

	/** The groups above a project or group, nearest first. */
	private List<Group> ancestors(Object owner) {
		List<Group> ancestors = new ArrayList<>();
		for (Group group = parent(fullPath(owner)); group != null; group = parent(group.fullPath())) {
			ancestors.add(group);
		}
		return ancestors;
	}

	private Stream<Group> selfAndDescendants(Group group) {
		return groups.values().stream().filter(other -> other == group || other.fullPath().startsWith(group.fullPath() + "/"));
	}

	private Stream<Project> projectsOf(Group group, boolean withSubgroups) {
		return projects.values().stream().filter(project -> withSubgroups
			? project.fullPath().startsWith(group.fullPath() + "/") : parent(project.fullPath()) == group);
	}

	private List<Board> boards(Object owner) {
		return owner instanceof Project project ? project.boards() : ((Group) owner).boards();
	}

	/** Direct members first, then those inherited from the groups above, once per user. */
	private List<Object> members(Object owner) {
		Stream<Object> direct = owner instanceof Project project ? project.members().stream().map(Object.class::cast)
			: ((Group) owner).members().stream().map(Object.class::cast);
		Map<String, Object> byUser = new LinkedHashMap<>();
		Stream.concat(direct, ancestors(owner).stream().flatMap(group -> group.members().stream()))
			.forEach(member -> byUser.putIfAbsent(username(member), member));
		return new ArrayList<>(byUser.values());
	}

	private static String username(Object member) {
		return member instanceof ProjectMember projectMember ? projectMember.user() : ((GitLabData.GroupMember) member).user();
	}

	// ---- labels, milestones, iterations

	/**
	 * Checks that a project or group sees a label of this title: its own or one of a group above it.
	 *
	 * @throws IllegalArgumentException when none has that title
	 */
	private void checkLabel(Object owner, String title) {
		if (Stream.concat(Stream.of(owner), ancestors(owner).stream()).noneMatch(holder -> ownLabels(holder).contains(title))) {
			throw new IllegalArgumentException("The data file refers to an unknown label of " + fullPath(owner) + ": " + title);
		}
	}

	private static List<String> ownLabels(Object owner) {
		return owner instanceof Project project ? project.labels() : ((Group) owner).labels();
	}

	private static List<Map<String, String>> labelNodes(List<String> titles) {
		return titles.stream().map(title -> Map.of("title", title)).toList();
	}

	/** Labels by title: the own ones, with those of the groups above and (groups) of everything below when asked. */
	private List<String> labels(Object owner, DataFetchingEnvironment env) {
		List<Object> holders = new ArrayList<>(List.of(owner));
		if (Boolean.TRUE.equals(env.getArgument("includeAncestorGroups"))) {
			holders.addAll(ancestors(owner));
		}
		if (owner instanceof Group group && Boolean.TRUE.equals(env.getArgument("includeDescendantGroups"))) {
			selfAndDescendants(group).filter(other -> other != group).forEach(holders::add);
			projectsOf(group, true).forEach(holders::add);
		}
		return holders.stream().flatMap(holder -> ownLabels(holder).stream()).sorted().toList();
	}

	/** Milestones of the project or group, with those of the groups above and (groups) below when asked. */
	private List<Milestone> milestones(Object owner, DataFetchingEnvironment env) {
		List<Object> holders = new ArrayList<>(List.of(owner));
		if (Boolean.TRUE.equals(env.getArgument("includeAncestors"))) {
			holders.addAll(ancestors(owner));
		}
		if (owner instanceof Group group && Boolean.TRUE.equals(env.getArgument("includeDescendants"))) {
			selfAndDescendants(group).filter(other -> other != group).forEach(holders::add);
			projectsOf(group, true).forEach(holders::add);
		}
		return holders.stream()
			.flatMap(holder -> (holder instanceof Project project ? project.milestones() : ((Group) holder).milestones()).stream())
			.sorted(comparing(Milestone::dueDate, nullsLast(naturalOrder())).thenComparing(Milestone::title)).toList();
	}

	/** Iterations of the group (a project's group) and, unless {@code includeAncestors} is false, the groups above. */
	private List<Iteration> iterations(Object owner, DataFetchingEnvironment env) {
		List<Group> holders = new ArrayList<>();
		if (owner instanceof Group group) {
			holders.add(group);
		}
		List<Group> above = ancestors(owner);
		if (!above.isEmpty() && owner instanceof Project) {
			holders.add(above.removeFirst());
		}
		if (!Boolean.FALSE.equals(env.getArgument("includeAncestors"))) {
			holders.addAll(above);
		}
		return holders.stream().flatMap(group -> group.iterationCadences().stream()).flatMap(cadence -> cadence.iterations().stream())
			.sorted(comparing(Iteration::dueDate, nullsLast(naturalOrder())).thenComparing(Iteration::id)).toList();
	}

	/** {@code upcoming} before its start date, {@code closed} after its due date, {@code current} between. */
	private static String iterationState(Iteration iteration) {
		if (isAfter(iteration.startDate(), today())) {
			return "upcoming";
		}
		return isBefore(iteration.dueDate(), today()) ? "closed" : "current";
	}

	// ---- issues

	/**
	 * The issues of a project, or of a group's projects (of its sub-groups too with {@code includeSubgroups}),
	 * filtered, newest first (GitLab's default order, {@code created_desc}).
	 */
	private List<Issue> issues(Object owner, Map<String, Object> arguments) {
		Stream<Project> holders = owner instanceof Project project ? Stream.of(project)
			: projectsOf((Group) owner, Boolean.TRUE.equals(arguments.get("includeSubgroups")));
		Comparator<Issue> newestFirst = comparing(Issue::createdAt, nullsFirst(naturalOrder())).thenComparingLong(Issue::id).reversed();
		return holders.flatMap(project -> project.issues().stream()).filter(filter(arguments)).sorted(newestFirst).toList();
	}

	/**
	 * The open issues of a label list with its label, of the backlog with none of the board's list labels, or the
	 * closed ones; within the board's scope on an Enterprise instance, and the filters given.
	 */
	private List<Issue> listIssues(BoardList list, Map<String, Object> filters) {
		Board board = boardOfList.get(list.id());
		Object owner = ownerOfBoard.get(board.id());
		Set<String> listLabels = board.lists().stream().map(BoardList::label).filter(Objects::nonNull).collect(Collectors.toSet());
		Predicate<Issue> inList = switch (list.listType()) {
			case "closed" -> issue -> issue.state().equals("closed");
			case "label" -> issue -> issue.state().equals("opened") && issue.labels().contains(list.label());
			default -> issue -> issue.state().equals("opened") && Collections.disjoint(issue.labels(), listLabels);
		};
		Predicate<Issue> scope = enterprise() ? issue -> (board.milestone() == null || board.milestone().equals(issue.milestone()))
			&& (board.iteration() == null || board.iteration().equals(issue.iteration()))
			&& (board.assignee() == null || issue.assignees().contains(board.assignee()))
			&& issue.labels().containsAll(board.labels())
			&& (board.weight() == null || board.weight().equals(issue.weight())) : issue -> true;
		Stream<Project> holders = owner instanceof Project project ? Stream.of(project) : projectsOf((Group) owner, true);
		return holders.flatMap(project -> project.issues().stream()).filter(inList.and(scope).and(filter(filters != null ? filters : Map.of()))).toList();
	}

	/**
	 * The issue filters of GitLab's {@code issues} arguments and {@code BoardIssueInput}: labels and assignees must
	 * all match, milestone titles, types and iteration ids any one; wildcards NONE, ANY, STARTED and UPCOMING
	 * (milestones), CURRENT (iterations); {@code epicId} and {@code weight} take a value, {@code none} or {@code any};
	 * {@code search} looks in titles and descriptions.
	 */
	private Predicate<Issue> filter(Map<String, ?> filter) {
		Set<Long> upcoming = upcomingMilestoneIds();
		String state = (String) filter.get("state");
		String search = (String) filter.get("search");
		List<String> iterationIds = strings(filter.get("iterationId"));
		return issue -> {
			Milestone milestone = milestones.get(issue.milestone());
			Iteration iteration = iterations.get(issue.iteration());
			return (state == null || state.equals("all") || state.equals(issue.state()))
				&& issue.labels().containsAll(strings(filter.get("labelName")))
				&& anyOf(filter.get("milestoneTitle"), milestone != null ? milestone.title() : null)
				&& wildcard(filter.get("milestoneWildcardId"), milestone, switch (String.valueOf(filter.get("milestoneWildcardId"))) {
					case "STARTED" -> milestone != null && milestone.state().equals("active") && milestone.startDate() != null
						&& !isAfter(milestone.startDate(), today()) && !isBefore(milestone.dueDate(), today());
					case "UPCOMING" -> milestone != null && upcoming.contains(milestone.id());
					default -> false;
				})
				&& anyOf(filter.get("authorUsername"), issue.author())
				&& issue.assignees().containsAll(strings(filter.get("assigneeUsernames")))
				&& issue.assignees().containsAll(strings(filter.get("assigneeUsername")))
				&& (search == null || contains(issue.title(), search) || contains(issue.description(), search))
				&& anyOf(filter.get("types"), issue.type())
				&& (iterationIds.isEmpty() || iteration != null && iterationIds.stream().anyMatch(id -> idOf(id) == iteration.id()))
				&& wildcard(filter.get("iterationWildcardId"), iteration, iteration != null && iterationState(iteration).equals("current"))
				&& valueNoneOrAny((String) filter.get("epicId"), issue.epic(), value -> Objects.equals(issue.epic(), idOf(value)))
				&& valueNoneOrAny((String) filter.get("weight"), issue.weight(), value -> Objects.equals(issue.weight(), Integer.valueOf(value)));
		};
	}

	/** GitLab's "Upcoming": of each project's or group's active milestones due after today, the one due first. */
	private Set<Long> upcomingMilestoneIds() {
		Map<Object, Milestone> firstDue = new HashMap<>();
		milestones.values().stream().filter(milestone -> milestone.state().equals("active") && isAfter(milestone.dueDate(), today()))
			.forEach(milestone -> firstDue.merge(ownerOfMilestone.get(milestone.id()), milestone,
				(one, other) -> one.dueDate().compareTo(other.dueDate()) <= 0 ? one : other));
		return firstDue.values().stream().map(Milestone::id).collect(Collectors.toSet());
	}

	/** True when no wildcard is given; else NONE: nothing there, ANY: something there, other: {@code otherMatch}. */
	private static boolean wildcard(Object wildcard, Object actual, boolean otherMatch) {
		return wildcard == null || switch ((String) wildcard) {
			case "NONE" -> actual == null;
			case "ANY" -> actual != null;
			default -> otherMatch;
		};
	}

	private static boolean valueNoneOrAny(String value, Object actual, Predicate<String> matches) {
		return value == null || switch (value.toLowerCase(Locale.ROOT)) {
			case "none" -> actual == null;
			case "any" -> actual != null;
			default -> matches.test(value);
		};
	}

	/** True when no value is given (null or empty list), else when one of them equals {@code actual}. */
	private static boolean anyOf(Object values, String actual) {
		List<String> wanted = strings(values);
		return wanted.isEmpty() || wanted.contains(actual);
	}

	private static List<String> strings(Object value) {
		if (value instanceof Collection<?> values) {
			return values.stream().filter(Objects::nonNull).map(Object::toString).toList();
		}
		return value != null ? List.of(value.toString()) : List.of();
	}

	/** The number of a global id or plain number ({@code gid://gitlab/Epic/5} or {@code 5}); -1 when none. */
	private static long idOf(String value) {
		try {
			return Long.parseLong(value.substring(value.lastIndexOf('/') + 1));
		} catch (NumberFormatException notANumber) {
			return -1;
		}
	}

	private static Long gidNumber(Object gid, String type) {
		String prefix = "gid://gitlab/" + type + "/";
		return gid instanceof String value && value.startsWith(prefix) && idOf(value) >= 0 ? idOf(value) : null;
	}

	private static boolean contains(String text, String part) {
		return part == null || text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static LocalDate today() {
		return LocalDate.now(ZoneOffset.UTC);
	}

	private static boolean isBefore(String date, LocalDate day) {
		return date != null && LocalDate.parse(date.substring(0, 10)).isBefore(day);
	}

	private static boolean isAfter(String date, LocalDate day) {
		return date != null && LocalDate.parse(date.substring(0, 10)).isAfter(day);
	}

	private String webUrl(Issue issue) {
		return webUrl + "/" + projectOfIssue.get(issue.id()).fullPath() + "/-/issues/" + issue.iid();
	}

	// ---- notes

	private boolean canAdmin(Note note) {
		return !note.system() && Objects.equals(note.author(), data.tokenUser());
	}

	/**
	 * {@code createNote}: adds a note by the token's user to an issue, in the discussion given or a new one. An
	 * unknown issue or discussion gives GitLab's top-level error on this field's path; a blank body an error in the
	 * payload; a body of quick actions only runs them and leaves no note (no note and no error, as GitLab 17.7 on).
	 */
	private DataFetcherResult<Object> createNote(DataFetchingEnvironment env) {
		Map<String, Object> input = env.getArgument("input");
		Issue issue = issues.get(gidNumber(input.get("noteableId"), "Issue"));
		String discussionPrefix = "gid://gitlab/Discussion/";
		Object discussionId = input.get("discussionId");
		String discussion = discussionId instanceof String value && value.startsWith(discussionPrefix)
			? value.substring(discussionPrefix.length()) : null;
		if (issue == null || discussionId != null && issue.notes().stream().noneMatch(note -> note.discussion().equals(discussion))) {
			return notFound(env);
		}
		String text = (String) input.get("body");
		String body = applyQuickActions(issue, text);
		if (body.isBlank()) {
			return payload(null, text.isBlank() ? List.of("Note can't be blank") : List.of());
		}
		Note note = new Note(++lastNoteId, body, data.tokenUser(), false, discussion);
		issue.notes().add(note);
		issueOfNote.put(note.id(), issue);
		return payload(note, List.of());
	}

	/**
	 * {@code updateNote}: replaces the body of a note of the token's user. An unknown note, or one the user may not
	 * edit, gives GitLab's top-level error on this field's path; a blank body an error in the payload.
	 */
	private DataFetcherResult<Object> updateNote(DataFetchingEnvironment env) {
		Map<String, Object> input = env.getArgument("input");
		Long id = gidNumber(input.get("id"), "Note");
		Issue issue = issueOfNote.get(id);
		if (issue == null) {
			return notFound(env);
		}
		List<Note> notes = issue.notes();
		int index = notes.stream().map(Note::id).toList().indexOf(id);
		Note note = notes.get(index);
		if (!canAdmin(note)) {
			return notFound(env);
		}
		String body = input.get("body") == null ? null : applyQuickActions(issue, (String) input.get("body"));
		if (body != null && body.isBlank()) {
			return payload(note, List.of("Note can't be blank"));
		}
		if (body != null) {
			note = note.withBody(body);
			notes.set(index, note);
		}
		return payload(note, List.of());
	}

	/**
	 * Runs the {@code /label} and {@code /unlabel} quick actions of a note body, as GitLab does: each line that starts
	 * with one adds (labels the issue's project sees, others are ignored) or removes the labels it lists
	 * ({@code ~name} or {@code ~"name"}) on the issue, and is left out of the body kept.
	 *
	 * @return the body as sent when it holds no quick action, else without those lines and trimmed
	 */
	private String applyQuickActions(Issue issue, String body) {
		Project project = projectOfIssue.get(issue.id());
		List<String> kept = new ArrayList<>();
		String[] lines = body.split("\\r?\\n", -1);
		for (String line : lines) {
			// Only /label and /unlabel run here. GitLab also runs others such as /close or
			// /assign, which this stub keeps in the body as plain text.
			Matcher command = QUICK_ACTION.matcher(line);
			if (!command.matches()) {
				kept.add(line);
				continue;
			}
			// A bare /unlabel removes nothing here, because no title follows it. On GitLab a bare
			// /unlabel removes all of the issue's labels.
			Matcher label = LABEL_REFERENCE.matcher(Objects.toString(command.group(2), ""));
			while (label.find()) {
				String title = label.group(1) != null ? label.group(1) : label.group(2);
				if (command.group(1).equals("unlabel")) {
					issue.labels().remove(title);
				} else if (!issue.labels().contains(title) && Stream.concat(Stream.of(project), ancestors(project).stream())
						.anyMatch(holder -> ownLabels(holder).contains(title))) {
					issue.labels().add(title);
				}
			}
		}
		return kept.size() == lines.length ? body : String.join("\n", kept).strip();
	}

	private static DataFetcherResult<Object> payload(Note note, List<String> errors) {
		Map<String, Object> payload = new HashMap<>();
		payload.put("note", note);
		payload.put("errors", errors);
		return DataFetcherResult.newResult().data(payload).build();
	}

	/** GitLab's answer to a missing or forbidden object: null data and a top-level error whose path is the field's. */
	private static DataFetcherResult<Object> notFound(DataFetchingEnvironment env) {
		return DataFetcherResult.newResult().error(GraphqlErrorBuilder.newError(env).message(NOT_FOUND).build()).build();
	}
}
