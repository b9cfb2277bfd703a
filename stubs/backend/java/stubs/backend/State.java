// Stands in for the app's backend server (http://www.app.example/app/mobile/): its in-memory data,
// seeded from seed.json, the operations behind every path and the JSON they answer.
package stubs.backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class State {
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final JsonNodeFactory FACTORY = JsonNodeFactory.instance;
	static final int PAGE = 20;
	static final int ITEM_PAGE = 5;

	static class User {
		String id;
		String name;
		String screenName;
		String imageName;
		String description;
		String email;
		String password;
		boolean legacy;
		boolean syncComment;
		final Set<String> prompts = new LinkedHashSet<String>();
		final Map<String, String> apps = new LinkedHashMap<String, String>();
		final Map<String, ObjectNode> weibo = new HashMap<String, ObjectNode>();
		ObjectNode notifyPref;
		ObjectNode pushOptions;
	}

	static class Session {
		String token;
		String userId;
		String deviceId;
		ObjectNode pushOptions;
	}

	static class Category {
		String id;
		String name;
		String imageId;
	}

	static class Item {
		String id;
		String title;
		String categoryId;
		String content;
		long time;
		int views;
		final List<String> images = new ArrayList<String>();
	}

	static class Like {
		String actor;
		String itemId;
		long time;
	}

	static class Comment {
		String id;
		String itemId;
		String userId;
		String content;
		String rcid;
		long time;
		boolean deleted;
	}

	static class CommentLike {
		String userId;
		String commentId;
		long time;
	}

	static class WeiboComment {
		String id;
		String itemId;
		String weiboName;
		String screenName;
		String content;
		boolean verified;
		long time;
	}

	static class Follow {
		String from;
		String to;
		long time;
	}

	static class Notice {
		String id;
		String userId;
		String type;
		String eventUserId;
		String itemId;
		String commentId;
		long time;
		boolean read;
	}

	static class Msg {
		String id;
		String from;
		String to;
		String content;
		long time;
		boolean read;
		final Set<String> deletedFor = new HashSet<String>();
	}

	static class Group {
		String id;
		String ownerId;
		String name;
		String iconId;
		long time;
		final LinkedHashMap<String, Long> members = new LinkedHashMap<String, Long>();
	}

	static class Topic {
		String id;
		String groupId;
		String userId;
		String title;
		String content;
		String imageId;
		long time;
		long lastCommentTime;
		boolean pinned;
	}

	static class Reply {
		String id;
		String threadId;
		String userId;
		String content;
		String imageId;
		String rcid;
		long time;
		boolean deleted;
	}

	static class Image {
		byte[] bytes;
		String type;
		int width;
		int height;
	}

	static class OAuthGrant {
		String app;
		String weiboName;
		String secret;
		String verifier;
	}

	static class AuthRequired extends RuntimeException {
	}

	static class NotFound extends RuntimeException {
	}

	static class Req {
		String method;
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		Session session;
		byte[] file;
		String fileName;
		String fileType;
		String setCookie;

		String param(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		List<String> all(String k) {
			List<String> v = params.get(k);
			return v == null ? Collections.<String>emptyList() : v;
		}

		boolean has(String k) {
			return param(k) != null && param(k).length() > 0;
		}

		long longParam(String k, long def) {
			try {
				return has(k) ? Long.parseLong(param(k)) : def;
			} catch (NumberFormatException e) {
				return def;
			}
		}

		int intParam(String k, int def) {
			return (int) longParam(k, def);
		}

		boolean boolParam(String k, boolean def) {
			return has(k) ? Boolean.parseBoolean(param(k)) : def;
		}
	}

	final String base;
	String siteName;
	ObjectNode appSettings;
	JsonNode recommendedApps;
	JsonNode deals;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final List<Like> likes = new ArrayList<Like>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	final List<CommentLike> commentLikes = new ArrayList<CommentLike>();
	final List<WeiboComment> weiboComments = new ArrayList<WeiboComment>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<Notice> notices = new ArrayList<Notice>();
	final Map<String, Msg> messages = new LinkedHashMap<String, Msg>();
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
	final Map<String, Reply> replies = new LinkedHashMap<String, Reply>();
	final Map<String, int[]> discussUnread = new HashMap<String, int[]>();
	final Map<String, Image> images = new HashMap<String, Image>();
	final Map<String, OAuthGrant> grants = new HashMap<String, OAuthGrant>();
	final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
	private long lastTime;
	private int nextId = 1000;

	State(String base) throws IOException {
		this.base = base;
		InputStream in = State.class.getResourceAsStream("/stubs/backend/seed.json");
		if (in == null) {
			throw new IOException("stubs/backend/seed.json not on the classpath");
		}
		try {
			load(MAPPER.readTree(in));
		} finally {
			in.close();
		}
	}

	private void load(JsonNode s) {
		long t0 = System.currentTimeMillis();
		lastTime = t0;
		siteName = s.path("site").path("name").getTextValue();
		appSettings = (ObjectNode) s.get("appSettings");
		recommendedApps = s.path("recommendedApps");
		deals = s.path("deals");
		for (JsonNode n : s.path("users")) {
			User u = new User();
			u.id = n.get("id").getTextValue();
			u.name = n.get("name").getTextValue();
			u.screenName = n.get("screenName").getTextValue();
			u.email = n.path("email").getTextValue();
			u.password = n.path("password").getTextValue();
			u.imageName = n.path("imageName").getTextValue();
			u.description = n.path("description").getTextValue();
			u.legacy = n.path("legacy").asBoolean();
			for (Iterator<Map.Entry<String, JsonNode>> it = n.path("apps").getFields(); it.hasNext();) {
				Map.Entry<String, JsonNode> app = it.next();
				u.apps.put(app.getKey(), app.getValue().getTextValue());
			}
			addUser(u);
		}
		for (JsonNode n : s.path("categories")) {
			Category c = new Category();
			c.id = n.get("id").getTextValue();
			c.name = n.get("name").getTextValue();
			c.imageId = n.path("imageId").getTextValue();
			categories.put(c.id, c);
		}
		for (JsonNode n : s.path("items")) {
			Item i = new Item();
			i.id = n.get("id").getTextValue();
			i.title = n.get("title").getTextValue();
			i.categoryId = n.get("categoryId").getTextValue();
			i.content = n.get("content").getTextValue();
			i.time = t0 - n.path("hoursAgo").asLong() * 3600000L;
			for (JsonNode img : n.path("images")) {
				i.images.add(img.getTextValue());
			}
			items.put(i.id, i);
		}
		for (JsonNode n : s.path("likes")) {
			addLike(n.get("userId").getTextValue(), n.get("itemId").getTextValue(), ago(t0, n));
		}
		for (JsonNode n : s.path("comments")) {
			Comment c = new Comment();
			c.id = n.get("id").getTextValue();
			c.itemId = n.get("itemId").getTextValue();
			c.userId = n.get("userId").getTextValue();
			c.content = n.get("content").getTextValue();
			c.rcid = n.path("rcid").getTextValue();
			c.time = ago(t0, n);
			comments.put(c.id, c);
		}
		for (JsonNode n : s.path("commentLikes")) {
			CommentLike l = new CommentLike();
			l.userId = n.get("userId").getTextValue();
			l.commentId = n.get("commentId").getTextValue();
			l.time = ago(t0, n);
			commentLikes.add(l);
		}
		for (JsonNode n : s.path("weiboComments")) {
			WeiboComment w = new WeiboComment();
			w.id = n.get("id").getTextValue();
			w.itemId = n.get("itemId").getTextValue();
			w.weiboName = n.get("weiboName").getTextValue();
			w.content = n.get("content").getTextValue();
			w.verified = n.path("verified").asBoolean();
			w.time = ago(t0, n);
			weiboComments.add(w);
		}
		for (JsonNode n : s.path("follows")) {
			Follow f = new Follow();
			f.from = n.get("follower").getTextValue();
			f.to = n.get("followee").getTextValue();
			f.time = ago(t0, n);
			follows.add(f);
		}
		for (JsonNode n : s.path("messages")) {
			Msg m = new Msg();
			m.id = newId("m");
			m.from = n.get("from").getTextValue();
			m.to = n.get("to").getTextValue();
			m.content = n.get("content").getTextValue();
			m.read = n.path("read").asBoolean();
			m.time = ago(t0, n);
			messages.put(m.id, m);
		}
		for (JsonNode n : s.path("groups")) {
			Group g = new Group();
			g.id = n.get("id").getTextValue();
			g.ownerId = n.get("ownerId").getTextValue();
			g.name = n.get("name").getTextValue();
			g.iconId = n.path("iconId").getTextValue();
			g.time = t0 - 30L * 86400000L;
			long join = g.time;
			for (JsonNode m : n.path("members")) {
				g.members.put(m.getTextValue(), join += 3600000L);
			}
			groups.put(g.id, g);
		}
		for (JsonNode n : s.path("threads")) {
			Topic t = new Topic();
			t.id = n.get("id").getTextValue();
			t.groupId = n.get("groupId").getTextValue();
			t.userId = n.get("userId").getTextValue();
			t.title = n.get("title").getTextValue();
			t.content = n.get("content").getTextValue();
			t.pinned = n.path("pinned").asBoolean();
			t.imageId = n.path("imageId").getTextValue();
			t.time = t.lastCommentTime = ago(t0, n);
			topics.put(t.id, t);
			for (JsonNode r : n.path("replies")) {
				Reply d = new Reply();
				d.id = r.get("id").getTextValue();
				d.threadId = t.id;
				d.userId = r.get("userId").getTextValue();
				d.content = r.get("content").getTextValue();
				d.time = t.lastCommentTime = ago(t0, r);
				replies.put(d.id, d);
			}
		}
	}

	private static long ago(long t0, JsonNode n) {
		return t0 - n.path("minutesAgo").asLong(30) * 60000L;
	}

	private void addUser(User u) {
		u.notifyPref = json("notifyItemLike", "ALL", "notifyComment", "ALL", "notifyCommentLike", "ALL", "notifyFollow", true,
				"emailFollowFrequency", "DAILY", "emailPrivateMsg", true, "emailAt", true);
		u.pushOptions = defaultPush();
		users.put(u.id, u);
	}

	private ObjectNode defaultPush() {
		return json("pushImportantNews", true, "pushQualetoNotify", true, "pushMessage", true, "pushNewPrivateMsg", true,
				"pushNewFollowing", true, "pushAt", true, "pushCommentLiked", true, "pushFriendJoin", true, "pushDiscuss", true);
	}

	long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	String newId(String prefix) {
		return prefix + (nextId++);
	}

	// ---- JSON building

	static ObjectNode json(Object... kv) {
		ObjectNode n = FACTORY.objectNode();
		for (int i = 0; i < kv.length; i += 2) {
			n.put((String) kv[i], node(kv[i + 1]));
		}
		return n;
	}

	static JsonNode node(Object v) {
		if (v == null) {
			return FACTORY.nullNode();
		} else if (v instanceof JsonNode) {
			return (JsonNode) v;
		} else if (v instanceof String) {
			return FACTORY.textNode((String) v);
		} else if (v instanceof Boolean) {
			return FACTORY.booleanNode((Boolean) v);
		} else if (v instanceof Integer) {
			return FACTORY.numberNode((Integer) v);
		} else if (v instanceof Long) {
			return FACTORY.numberNode((Long) v);
		} else if (v instanceof Date) {
			return FACTORY.numberNode(((Date) v).getTime());
		} else if (v instanceof Enum) {
			return FACTORY.textNode(((Enum<?>) v).name());
		} else if (v instanceof Collection) {
			ArrayNode a = FACTORY.arrayNode();
			for (Object e : (Collection<?>) v) {
				a.add(node(e));
			}
			return a;
		} else if (v instanceof Map) {
			ObjectNode n = FACTORY.objectNode();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				n.put(String.valueOf(e.getKey()), node(e.getValue()));
			}
			return n;
		}
		return FACTORY.textNode(v.toString());
	}

	String imageUrl(String op, String id) {
		return base + "app/mobile/image/" + op + "/" + id;
	}

	ObjectNode user(User u) {
		return u == null ? null : json("id", u.id, "name", u.name, "screenName", u.screenName, "imageName", u.imageName,
				"description", u.description, "legacy", u.legacy);
	}

	ObjectNode user(String id) {
		return user(users.get(id));
	}

	List<ObjectNode> userList(Collection<String> ids) {
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (String id : ids) {
			l.add(user(id));
		}
		return l;
	}

	ObjectNode item(Item i) {
		return i == null ? null : json("id", i.id, "metadata", i.title,
				"thumbnailUrl", i.images.isEmpty() ? null : imageUrl("ti", i.images.get(0)) + "?itemId=" + i.id, "creationTime", i.time);
	}

	ObjectNode itemEntry(Item i, String actor, boolean reader) {
		List<Like> ls = likesOf(i.id);
		List<String> thumbs = new ArrayList<String>();
		for (String img : i.images) {
			thumbs.add(imageUrl("ti", img) + "?itemId=" + i.id);
		}
		ObjectNode n = json("item", item(i), "numUsersLikeIt", ls.size(), "numUsersWithoutNameLikeIt", 0,
				"numUsersCommentIt", commentsOf(i.id).size(), "numWeiboCommentIt", weiboCommentsOf(i.id).size(),
				"websiteName", siteName, "likedByLoginUser", likedBy(ls, actor), "thumbnailUrls", thumbs, "obBigImageIds", i.images);
		if (reader) {
			n.put("reason", FACTORY.nullNode());
			n.put("displayTime", i.time);
		}
		return n;
	}

	ObjectNode comment(Comment c) {
		return json("id", c.id, "user", user(c.userId), "item", item(items.get(c.itemId)), "content", c.content,
				"commentTime", c.time, "repliedCommentId", c.rcid);
	}

	ObjectNode commentDetail(Comment c, String viewerId) {
		long count = 0;
		boolean liked = false;
		for (CommentLike l : commentLikes) {
			if (l.commentId.equals(c.id)) {
				count++;
				liked |= l.userId.equals(viewerId);
			}
		}
		return json("comment", comment(c), "likeCount", count, "likedByLogin", liked);
	}

	ObjectNode userDetail(User u) {
		long likesByOthers = commentLikes.stream().filter(l -> !l.userId.equals(u.id) && comments.containsKey(l.commentId)
				&& !comments.get(l.commentId).deleted && comments.get(l.commentId).userId.equals(u.id)).count();
		return json("numLikeActivities", likes.stream().filter(l -> l.actor.equals(u.id)).count(),
				"numComments", comments.values().stream().filter(c -> !c.deleted && c.userId.equals(u.id)).count(),
				"numFans", follows.stream().filter(f -> f.to.equals(u.id)).count(),
				"numFollowings", follows.stream().filter(f -> f.from.equals(u.id)).count(),
				"numCommentLikesByOthers", likesByOthers,
				"numLikedComments", commentLikes.stream().filter(l -> l.userId.equals(u.id)).count(), "numCollectionFolders", 0L,
				"numPublicCollectionFolders", 0L, "numCollectionItems", 0L, "numPublicCollectionItems", 0L, "appUserNames", u.apps);
	}

	ObjectNode userInfo(User u, User viewer) {
		return json("user", user(u), "following", viewer != null && follows(u.id, viewer.id),
				"followed", viewer != null && follows(viewer.id, u.id), "detail", userDetail(u));
	}

	ObjectNode notice(Notice n) {
		boolean article = n.itemId != null;
		ObjectNode j = json("@c", article ? ".MobileArticleNotification" : ".MobileNotification", "id", n.id, "type", n.type,
				"eventUser", user(n.eventUserId), "time", n.time);
		if (article) {
			j.put("item", item(items.get(n.itemId)));
		}
		return j;
	}

	ObjectNode msg(Msg m) {
		return json("id", m.id, "sender", user(m.from), "receiver", user(m.to), "content", m.content, "read", m.read,
				"creationTime", m.time);
	}

	static String weiboAvatarId(WeiboComment w) {
		return "weibo-" + Integer.toHexString(w.weiboName.hashCode());
	}

	/** Whether an image of that id is held: an upload, or one that an item, category, group, thread, Weibo comment or user's avatar names. */
	boolean hasImage(String id) {
		return images.containsKey(id) || items.values().stream().anyMatch(i -> i.images.contains(id))
				|| categories.values().stream().anyMatch(c -> id.equals(c.imageId))
				|| groups.values().stream().anyMatch(g -> id.equals(g.iconId))
				|| topics.values().stream().anyMatch(t -> id.equals(t.imageId))
				|| weiboComments.stream().anyMatch(w -> id.equals(weiboAvatarId(w)))
				|| users.values().stream().anyMatch(u -> id.equals("avatar:" + u.imageName));
	}

	ObjectNode image(String id) {
		if (id == null) {
			return null;
		}
		Image i = images.get(id);
		return json("id", id, "height", i == null ? 8 : i.height, "width", i == null ? 8 : i.width, "animated", false);
	}

	ObjectNode group(Group g) {
		return json("id", g.id, "owner", user(g.ownerId), "name", g.name, "iconUrl", imageUrl("tc", g.iconId), "creationTime", g.time);
	}

	ObjectNode groupInfo(Group g, User viewer) {
		long numThreads = 0, numComments = 0;
		Topic last = null;
		for (Topic t : topics.values()) {
			if (t.groupId.equals(g.id)) {
				numThreads++;
				numComments += repliesOf(t.id).size();
				if (last == null || t.lastCommentTime > last.lastCommentTime) {
					last = t;
				}
			}
		}
		return json("discussGroup", group(g), "numMembers", (long) g.members.size(), "numThreads", numThreads,
				"numComments", numComments, "lastRepliedThread", last == null ? null : thread(last),
				"joined", viewer != null && g.members.containsKey(viewer.id), "latestMembers", userList(latestMembers(g, 5)));
	}

	List<String> latestMembers(Group g, int max) {
		List<String> ids = new ArrayList<String>(g.members.keySet());
		Collections.reverse(ids);
		return ids.subList(0, Math.min(max, ids.size()));
	}

	ObjectNode thread(Topic t) {
		return json("id", t.id, "group", group(groups.get(t.groupId)), "user", user(t.userId), "title", t.title,
				"content", t.content, "image", image(t.imageId), "numComments", repliesOf(t.id).size(),
				"creationTime", t.time, "lastCommentTime", t.lastCommentTime, "pinned", t.pinned);
	}

	ObjectNode threadInfo(Topic t, User viewer) {
		List<Reply> rs = repliesOf(t.id);
		int[] unread = viewer == null ? null : discussUnread.get(viewer.id + "|" + t.id);
		return json("thread", thread(t), "numUnreadComments", unread == null ? 0L : (long) (unread[0] + unread[1]),
				"lastReplyUser", rs.isEmpty() ? null : user(rs.get(rs.size() - 1).userId));
	}

	ObjectNode reply(Reply d) {
		return d == null ? null : json("id", d.id, "threadId", d.threadId, "user", user(d.userId), "content", d.content,
				"image", image(d.imageId), "repliedCommentId", d.rcid, "creationTime", d.time, "deleted", d.deleted);
	}

	// ---- queries

	User userOf(Req r) {
		return r.session == null || r.session.userId == null ? null : users.get(r.session.userId);
	}

	User need(Req r) {
		User u = userOf(r);
		if (u == null) {
			throw new AuthRequired();
		}
		return u;
	}

	String actor(Req r) {
		return r.session == null ? null : r.session.userId;
	}

	User byName(String name) {
		return users.values().stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
	}

	User byScreenName(String sn) {
		return users.values().stream().filter(u -> u.screenName.equals(sn)).findFirst().orElse(null);
	}

	User byEmail(String email) {
		return users.values().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	boolean follows(String from, String to) {
		return follows.stream().anyMatch(f -> f.from.equals(from) && f.to.equals(to));
	}

	List<String> relations(String userId, boolean followings) {
		return newestFirst(follows, f -> (followings ? f.from : f.to).equals(userId), f -> f.time, f -> followings ? f.to : f.from);
	}

	/** The ids of the kept entries, newest first. */
	static <T> List<String> newestFirst(Collection<T> l, Predicate<T> keep, ToLongFunction<T> time, Function<T, String> id) {
		return l.stream().filter(keep).sorted(Comparator.comparingLong(time).reversed()).map(id).collect(Collectors.toList());
	}

	/** Whether l holds an entry that matches; with remove, those entries go. */
	static <T> boolean found(List<T> l, Predicate<T> match, boolean remove) {
		boolean had = l.stream().anyMatch(match);
		if (remove) {
			l.removeIf(match);
		}
		return had;
	}

	List<Like> likesOf(String itemId) {
		return likes.stream().filter(l -> l.itemId.equals(itemId)).collect(Collectors.toList());
	}

	static boolean likedBy(List<Like> ls, String actor) {
		return ls.stream().anyMatch(l -> l.actor.equals(actor));
	}

	List<Comment> commentsOf(String itemId) {
		return comments.values().stream().filter(c -> !c.deleted && c.itemId.equals(itemId)).collect(Collectors.toList());
	}

	List<WeiboComment> weiboCommentsOf(String itemId) {
		return weiboComments.stream().filter(w -> w.itemId.equals(itemId)).collect(Collectors.toList());
	}

	int commentLikeCount(String commentId) {
		return (int) commentLikes.stream().filter(l -> l.commentId.equals(commentId)).count();
	}

	List<Reply> repliesOf(String threadId) {
		return replies.values().stream().filter(d -> !d.deleted && d.threadId.equals(threadId)).collect(Collectors.toList());
	}

	Item itemOf(String id) {
		Item i = id == null ? null : items.get(id);
		if (i == null) {
			throw new NotFound();
		}
		return i;
	}

	static <T> List<T> page(List<T> l, int p, int size) {
		int from = Math.max(0, p) * size;
		return from >= l.size() ? new ArrayList<T>() : new ArrayList<T>(l.subList(from, Math.min(l.size(), from + size)));
	}

	static int pageCount(int n, int size) {
		return Math.max(1, (n + size - 1) / size);
	}

	void addLike(String actor, String itemId, long time) {
		Like l = new Like();
		l.actor = actor;
		l.itemId = itemId;
		l.time = time;
		likes.add(l);
	}

	void notify(String userId, String type, String eventUserId, String itemId, String commentId) {
		if (userId == null || userId.equals(eventUserId) || !users.containsKey(userId)) {
			return;
		}
		Notice n = new Notice();
		n.id = newId("n");
		n.userId = userId;
		n.type = type;
		n.eventUserId = eventUserId;
		n.itemId = itemId;
		n.commentId = commentId;
		n.time = now();
		notices.add(n);
	}

	List<Notice> noticesOf(String userId) {
		List<Notice> l = new ArrayList<Notice>();
		for (Notice n : notices) {
			if (n.userId.equals(userId)) {
				l.add(n);
			}
		}
		l.sort(Comparator.comparingLong((Notice n) -> n.time).reversed());
		return l;
	}

	// ---- auth / user

	Session newSession(String userId, String deviceId, Req r) {
		Session s = new Session();
		s.token = UUID.randomUUID().toString().replace("-", "");
		s.userId = userId;
		s.deviceId = deviceId != null ? deviceId : r.session != null ? r.session.deviceId : null;
		sessions.put(s.token, s);
		r.setCookie = "uid=\"" + s.token + "\"; Path=/";
		r.session = s;
		return s;
	}

	ObjectNode first(Req r) {
		newSession(null, r.param("device"), r);
		return json();
	}

	ObjectNode login(Req r) {
		User u = r.has("email") ? byEmail(r.param("email")) : null;
		if (u == null || u.password == null || !u.password.equals(r.param("password"))) {
			return json("error", "邮箱或密码错误");
		}
		newSession(u.id, null, r);
		return json("loginUser", user(u), "email", u.email);
	}

	String validate(String tag, String value, Req r) {
		if ("email".equals(tag)) {
			if (value == null || !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return "邮箱格式不正确";
			}
			User same = byEmail(value);
			// a legacy account upgrading itself keeps its e-mail
			return same != null && !(same.legacy && same == userOf(r)) ? "该邮箱已被注册" : "";
		} else if ("screenName".equals(tag)) {
			if (value == null || value.trim().isEmpty()) {
				return "昵称不能为空";
			}
			return byScreenName(value.trim()) != null ? "该昵称已被使用" : "";
		} else if ("password".equals(tag)) {
			return value == null || value.length() < 6 ? "密码至少需要6位" : "";
		}
		return "";
	}

	ObjectNode reg(Req r) {
		ArrayNode errors = FACTORY.arrayNode();
		for (String tag : new String[] { "screenName", "email", "password" }) {
			String m = validate(tag, r.param(tag), r);
			if (!m.isEmpty()) {
				errors.add(json("field", tag, "defaultMessage", m));
			}
		}
		if (errors.size() > 0) {
			return json("errors", errors);
		}
		User legacy = byEmail(r.param("email"));
		if (legacy != null) {
			legacy.legacy = false;
			legacy.password = r.param("password");
			legacy.screenName = r.param("screenName").trim();
			newSession(legacy.id, null, r);
			return json();
		}
		User u = new User();
		u.id = newId("u");
		u.email = r.param("email");
		u.password = r.param("password");
		u.screenName = r.param("screenName").trim();
		u.imageName = "default.png";
		u.name = uniqueName(u.email.substring(0, u.email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", ""));
		addUser(u);
		newSession(u.id, null, r);
		return json();
	}

	String uniqueName(String wanted) {
		String name = wanted.isEmpty() ? "user" : wanted;
		for (int n = 2; byName(name) != null; n++) {
			name = wanted + n;
		}
		return name;
	}

	String uniqueScreenName(String wanted) {
		String sn = wanted;
		for (int n = 2; byScreenName(sn) != null; n++) {
			sn = wanted + n;
		}
		return sn;
	}

	ObjectNode userDetailOfLogin(Req r) {
		User u = need(r);
		return json("loginUser", user(u), "email", u.email);
	}

	ObjectNode popupProfile(Req r) {
		User u = r.has("n") ? byScreenName(r.param("n")) : null;
		if (u == null) {
			throw new NotFound();
		}
		User me = userOf(r);
		return json("userDetail", userDetail(u), "pageUser", user(u), "isFollowing", me != null && follows(me.id, u.id),
				"isFollowed", me != null && follows(u.id, me.id), "userPrompts", u.prompts);
	}

	ObjectNode promptDone(Req r) {
		if (r.has("prompt")) {
			need(r).prompts.add(r.param("prompt"));
		}
		return json();
	}

	// OAuth stand-in: authapp hands out this server's authorize page; it issues codes that bindapp checks.
	ObjectNode authApp(Req r) {
		String app = r.has("app") ? r.param("app") : "SINA";
		String callback = base + "oauth/callback?app=" + app;
		if ("QQ".equals(app)) {
			OAuthGrant g = new OAuthGrant();
			g.app = app;
			g.secret = UUID.randomUUID().toString().substring(0, 8);
			String token = "qt" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			grants.put(token, g);
			return json("authUrl", base + "oauth/qq/authorize?oauth_token=" + token + "&oauth_callback=" + enc(callback), "ts", g.secret);
		}
		return json("authUrl", base + "oauth/sina/authorize?client_id=qualeto&response_type=code&display=mobile&redirect_uri="
				+ enc(callback), "ts", null);
	}

	// Answers the redirect target of the authorize page; weiboName chooses the Weibo account signing in.
	String authorize(String app, Map<String, String> q) {
		String weiboName = q.containsKey("user") && !q.get("user").isEmpty() ? q.get("user") : "QQ".equals(app) ? "qq_reader" : "weibo_reader";
		if ("QQ".equals(app)) {
			String cb = q.containsKey("oauth_callback") ? q.get("oauth_callback") : base + "oauth/callback?app=QQ";
			OAuthGrant g = grants.get(q.get("oauth_token"));
			if (g == null || "1".equals(q.get("deny"))) {
				return cb + "&checkType=error";
			}
			g.weiboName = weiboName;
			g.verifier = "v" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
			return cb + "&oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + g.verifier;
		}
		String cb = q.containsKey("redirect_uri") ? q.get("redirect_uri") : base + "oauth/callback?app=SINA";
		if ("1".equals(q.get("deny"))) {
			return cb + "&error_uri=" + enc("/oauth2/authorize") + "&error=access_denied";
		}
		OAuthGrant g = new OAuthGrant();
		g.app = "SINA";
		g.weiboName = weiboName;
		String code = "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		grants.put(code, g);
		return cb + "&code=" + code;
	}

	String weiboAccount(String app, Req r) {
		if (r.has("accessToken")) {
			return "weibo_" + r.param("accessToken").replaceAll("[^A-Za-z0-9]", "").substring(0, Math.min(8, r.param("accessToken").length()));
		}
		String key = "QQ".equals(app) ? r.param("oauth_token") : r.param("code");
		OAuthGrant g = key == null ? null : grants.get(key);
		if (g == null || !app.equals(g.app) || g.weiboName == null) {
			return null;
		}
		if ("QQ".equals(app) && (!g.verifier.equals(r.param("oauth_verifier")) || !g.secret.equals(r.param("ts")))) {
			return null;
		}
		grants.remove(key);
		return g.weiboName;
	}

	ObjectNode loginBindApp(String app, Req r) {
		String account = weiboAccount(app, r);
		if (account == null) {
			return json("user", null, "msg", "授权失败");
		}
		User u = null;
		for (User x : users.values()) {
			if (account.equals(x.apps.get(app))) {
				u = x;
			}
		}
		if (u == null) {
			u = new User();
			u.id = newId("u");
			u.name = uniqueName(app.toLowerCase() + "_" + account.replaceAll("[^A-Za-z0-9_]", ""));
			u.screenName = uniqueScreenName(account);
			u.imageName = u.name + ".png";
			u.apps.put(app, account);
			addUser(u);
		}
		newSession(u.id, null, r);
		return json("user", user(u), "email", u.email);
	}

	ObjectNode toolBindApp(String app, Req r) {
		User me = need(r);
		String account = weiboAccount(app == null ? "SINA" : app, r);
		if (account == null) {
			return json("error", "授权失败，请重试");
		}
		for (User x : users.values()) {
			if (x != me && account.equals(x.apps.get(app))) {
				return json("error", "该帐号已绑定其他用户");
			}
		}
		me.apps.put(app == null ? "SINA" : app, account);
		return json();
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- items

	ObjectNode siteCategories() {
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (Category c : categories.values()) {
			l.add(json("id", c.id, "name", c.name, "imageUrl", imageUrl("tc", c.imageId), "obImageId", c.imageId));
		}
		return json("categories", l);
	}

	ObjectNode siteItems(Req r) {
		List<Item> l = new ArrayList<Item>();
		for (Item i : items.values()) {
			if (!r.has("obCateId") || r.param("obCateId").equals(i.categoryId)) {
				l.add(i);
			}
		}
		if ("HOT_DESC".equals(r.param("ord"))) {
			l.sort(Comparator.comparingLong((Item i) -> -hotness(i)).thenComparingLong(i -> -i.time));
		} else {
			l.sort(Comparator.comparingLong((Item i) -> -i.time));
		}
		int from = (int) Math.max(0, r.longParam("pageMark", 0));
		List<ObjectNode> entries = new ArrayList<ObjectNode>();
		for (Item i : l.subList(Math.min(from, l.size()), Math.min(l.size(), from + ITEM_PAGE))) {
			entries.add(itemEntry(i, actor(r), true));
		}
		long next = from + ITEM_PAGE < l.size() ? from + ITEM_PAGE : -1;
		return json("readerModule", json("itemInfos", entries, "nextPageMark", next));
	}

	long hotness(Item i) {
		return i.views + commentsOf(i.id).size() * 3L + likesOf(i.id).size() * 5L;
	}

	String html(Item i) {
		Matcher m = Pattern.compile("\\{\\{img:([^}]+)\\}\\}").matcher(i.content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(imageUrl("mb", m.group(1)) + "?itemId=" + i.id));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	String itemPage(String id) {
		Item i = items.get(id);
		return i == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + i.title + "</title></head><body><h1>" + i.title
				+ "</h1>" + html(i) + "</body></html>";
	}

	ObjectNode contents(Req r) {
		ObjectNode n = FACTORY.objectNode();
		for (String id : r.all("itemId[]")) {
			Item i = items.get(id);
			if (i != null) {
				n.put(id, json("itemContent", html(i), "bigImageIds", i.images, "bigImageThumbnailUrls", FACTORY.arrayNode()));
			}
		}
		return n;
	}

	ObjectNode itemInfo(String itemId, Req r) {
		Item i = itemOf(itemId);
		List<Like> ls = likesOf(i.id);
		List<ObjectNode> related = new ArrayList<ObjectNode>();
		for (Item other : items.values()) {
			if (other != i && other.categoryId.equals(i.categoryId)) {
				related.add(json("id", other.id, "title", other.title));
			}
		}
		return json("itemId", i.id, "title", i.title, "websiteName", siteName, "creationTime", i.time,
				"isLikedByLoginUser", likedBy(ls, actor(r)), "likeCount", (long) ls.size(),
				"commentCount", (long) commentsOf(i.id).size(),
				"weiboCommentCount", (long) weiboCommentsOf(i.id).size(), "viewCount", (long) i.views,
				"url", base + "item/" + i.id, "relatedItems", related);
	}

	ObjectNode urlConvert(Req r) {
		Matcher m = Pattern.compile("/item/([A-Za-z0-9_-]+)").matcher(r.has("url") ? r.param("url") : "");
		Item i = m.find() ? items.get(m.group(1)) : null;
		return i == null ? json() : json("item", item(i));
	}

	ObjectNode record(Req r, boolean add) {
		Item i = itemOf(r.param("id"));
		if ("VIEWED".equals(r.param("action"))) {
			if (add) {
				i.views++;
			}
			return json();
		}
		String actor = need(r).id;
		boolean had = found(likes, l -> l.itemId.equals(i.id) && l.actor.equals(actor), !add);
		if (add && !had) {
			List<Like> earlier = likesOf(i.id);
			addLike(actor, i.id, now());
			for (Like l : earlier) {
				notify(l.actor, "ITEM_LIKE", actor, i.id, null);
			}
		}
		return json();
	}

	ObjectNode userPage(List<String> ids, Req r, String field) {
		int p = r.intParam("p", 0);
		User me = userOf(r);
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (String id : page(ids, p, PAGE)) {
			l.add(userInfo(users.get(id), me));
		}
		return json("pageNumber", p, "pageCount", pageCount(ids.size(), PAGE), field, l);
	}

	ObjectNode itemLikeUsers(Req r) {
		Item i = itemOf(r.param("id"));
		return userPage(newestFirst(likes, x -> x.itemId.equals(i.id), x -> x.time, x -> x.actor), r, "userInfos");
	}

	// ---- updates

	static class Ev {
		long time;
		String actor;
		Object ref;
	}

	ObjectNode updates(Req r, Predicate<Ev> filter) {
		String viewer = actor(r);
		List<Ev> evs = new ArrayList<Ev>();
		for (Like l : likes) {
			evs.add(ev(l.time, l.actor, l));
		}
		for (Comment c : comments.values()) {
			if (!c.deleted) {
				evs.add(ev(c.time, c.userId, c));
			}
		}
		for (CommentLike l : commentLikes) {
			Comment c = comments.get(l.commentId);
			if (c != null && !c.deleted) {
				evs.add(ev(l.time, l.userId, l));
			}
		}
		long m = r.longParam("m", Long.MAX_VALUE);
		List<Ev> l = new ArrayList<Ev>();
		for (Ev e : evs) {
			if (e.time < m && filter.test(e)) {
				l.add(e);
			}
		}
		l.sort(Comparator.comparingLong((Ev e) -> -e.time));
		boolean more = l.size() > PAGE;
		l = page(l, 0, PAGE);
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Ev e : l) {
			if (e.ref instanceof Like) {
				Like x = (Like) e.ref;
				out.add(json("@c", ".MobileItemLikeUpdateEntry", "ignoredByLoginUser", false,
						"itemEntry", itemEntry(items.get(x.itemId), viewer, false), "userLikeIt", user(x.actor), "likeTime", x.time));
			} else if (e.ref instanceof Comment) {
				Comment c = (Comment) e.ref;
				Comment rc = c.rcid == null ? null : comments.get(c.rcid);
				out.add(json("@c", ".MobileCommentUpdateEntry", "ignoredByLoginUser", false, "commentDetail", commentDetail(c, viewer),
						"repliedCommentDetail", rc == null || rc.deleted ? null : commentDetail(rc, viewer)));
			} else {
				CommentLike x = (CommentLike) e.ref;
				out.add(json("@c", ".MobileCommentLikeUpdateEntry", "ignoredByLoginUser", false,
						"commentDetail", commentDetail(comments.get(x.commentId), viewer), "userLikeIt", user(x.userId), "likedTime", x.time));
			}
		}
		return json("updateEntries", out, "maxActionTimeInMs", more && !l.isEmpty() ? (Object) l.get(l.size() - 1).time : null);
	}

	static Ev ev(long time, String actor, Object ref) {
		Ev e = new Ev();
		e.time = time;
		e.actor = actor;
		e.ref = ref;
		return e;
	}

	ObjectNode friendUpdates(Req r) {
		final List<String> followees = relations(need(r).id, true);
		return updates(r, e -> followees.contains(e.actor));
	}

	ObjectNode userUpdates(Req r) {
		final User u = r.has("s") ? byScreenName(r.param("s")) : userOf(r);
		if (u == null) {
			throw new NotFound();
		}
		final String type = r.has("type") ? r.param("type") : "UPDATE";
		return updates(r, e -> {
			if ("LIKED_ITEM".equals(type)) {
				return e.ref instanceof Like && e.actor.equals(u.id);
			} else if ("COMMENT_LIKED_BY".equals(type)) {
				return e.ref instanceof CommentLike && !e.actor.equals(u.id)
						&& comments.get(((CommentLike) e.ref).commentId).userId.equals(u.id);
			}
			return e.actor.equals(u.id);
		});
	}

	// ---- comments

	ObjectNode commentList(String itemId, Req r) {
		itemOf(itemId);
		final String viewer = actor(r);
		List<Comment> l = commentsOf(itemId);
		l.sort(Comparator.comparingLong((Comment c) -> -c.time));
		if ("HOT_DESC".equals(r.param("ord"))) {
			l.sort(Comparator.comparingInt((Comment c) -> -commentLikeCount(c.id)));
		}
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Comment c : page(l, r.intParam("page", 0), r.intParam("num", PAGE))) {
			out.add(commentDetail(c, viewer));
		}
		return json("comments", out, "total", (long) l.size());
	}

	ObjectNode weiboCommentList(String itemId, Req r) {
		itemOf(itemId);
		List<WeiboComment> l = weiboCommentsOf(itemId);
		l.sort(Comparator.comparingLong((WeiboComment w) -> -w.time));
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (WeiboComment w : page(l, r.intParam("page", 0), r.intParam("num", PAGE))) {
			out.add(json("id", w.id, "weiboAvatar", imageUrl("tc", weiboAvatarId(w)), "weiboName", w.weiboName,
					"qualetoScreenName", w.screenName, "isVerified", w.verified, "content", w.content, "commentTime", w.time));
		}
		return json("comments", out, "total", (long) l.size());
	}

	ObjectNode addComment(Req r) {
		User me = need(r);
		Item i = itemOf(r.param("id"));
		Comment c = new Comment();
		c.id = newId("c");
		c.itemId = i.id;
		c.userId = me.id;
		c.content = r.has("c") ? r.param("c") : "";
		c.rcid = r.has("rcid") && comments.containsKey(r.param("rcid")) ? r.param("rcid") : null;
		c.time = now();
		comments.put(c.id, c);
		Set<String> told = new HashSet<String>();
		if (c.rcid != null) {
			String to = comments.get(c.rcid).userId;
			notify(to, "COMMENT", me.id, i.id, c.id);
			told.add(to);
		}
		Matcher m = Pattern.compile("@([^\\s:：@,，]+)").matcher(c.content);
		while (m.find()) {
			User u = byScreenName(m.group(1));
			if (u != null && told.add(u.id)) {
				notify(u.id, "AT", me.id, i.id, c.id);
			}
		}
		if (me.syncComment && me.apps.containsKey("SINA")) {
			WeiboComment w = new WeiboComment();
			w.id = newId("w");
			w.itemId = i.id;
			w.weiboName = me.apps.get("SINA");
			w.screenName = me.screenName;
			w.content = c.content;
			w.time = c.time;
			weiboComments.add(w);
		}
		return json("commentId", c.id);
	}

	ObjectNode deleteComment(Req r) {
		User me = need(r);
		Comment c = comments.get(r.param("id"));
		if (c != null && c.userId.equals(me.id)) {
			c.deleted = true;
		}
		return json();
	}

	ObjectNode likeComment(Req r, boolean like) {
		User me = need(r);
		Comment c = comments.get(r.param("id"));
		if (c == null || c.deleted) {
			return json("error", "评论不存在");
		}
		boolean had = found(commentLikes, l -> l.commentId.equals(c.id) && l.userId.equals(me.id), !like);
		if (like && !had) {
			CommentLike l = new CommentLike();
			l.userId = me.id;
			l.commentId = c.id;
			l.time = now();
			commentLikes.add(l);
			notify(c.userId, "COMMENT_LIKE", me.id, c.itemId, c.id);
		}
		return json();
	}

	ObjectNode commentLikeUsers(Req r) {
		return userPage(newestFirst(commentLikes, x -> x.commentId.equals(r.param("id")), x -> x.time, x -> x.userId), r, "userInfos");
	}

	ObjectNode commentDialog(String commentId, Req r) {
		Comment c = comments.get(commentId);
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		if (c != null) {
			Set<String> seen = new HashSet<String>();
			while (c.rcid != null && comments.containsKey(c.rcid) && seen.add(c.id)) {
				c = comments.get(c.rcid);
			}
			Set<String> chain = new LinkedHashSet<String>(Collections.singleton(c.id));
			for (boolean grew = true; grew;) {
				grew = false;
				for (Comment x : comments.values()) {
					if (x.rcid != null && chain.contains(x.rcid) && chain.add(x.id)) {
						grew = true;
					}
				}
			}
			List<Comment> l = new ArrayList<Comment>();
			for (String id : chain) {
				if (!comments.get(id).deleted) {
					l.add(comments.get(id));
				}
			}
			l.sort(Comparator.comparingLong((Comment x) -> x.time));
			for (Comment x : l) {
				out.add(commentDetail(x, actor(r)));
			}
		}
		return json("commentDetails", out);
	}

	// ---- relations

	ObjectNode follow(Req r, boolean add) {
		User me = need(r);
		User u = byName(r.param("u"));
		if (u == null || u == me) {
			return json("error", "用户不存在");
		}
		boolean had = found(follows, f -> f.from.equals(me.id) && f.to.equals(u.id), !add);
		if (add && !had) {
			Follow f = new Follow();
			f.from = me.id;
			f.to = u.id;
			f.time = now();
			follows.add(f);
			notify(u.id, "FOLLOW", me.id, null, null);
		}
		return json();
	}

	ObjectNode relationList(Req r, boolean followings) {
		User me = need(r);
		User u = r.has("u") ? byName(r.param("u")) : me;
		if (u == null) {
			throw new NotFound();
		}
		if (!followings && u == me) {
			markNoticesRead(me, true);
		}
		List<String> ids = relations(u.id, followings);
		ObjectNode page = userPage(ids, r, "userRelations");
		page.remove("pageNumber");
		return page;
	}

	ObjectNode atPrompt(Req r) {
		return json("followings", userList(relations(need(r).id, true)));
	}

	// ---- notifications / messages

	ObjectNode unread(Req r) {
		User me = userOf(r);
		int notes = 0, followNotes = 0, msgs = 0;
		if (me != null) {
			for (Notice n : notices) {
				if (n.userId.equals(me.id) && !n.read) {
					if ("FOLLOW".equals(n.type)) {
						followNotes++;
					} else {
						notes++;
					}
				}
			}
			for (Msg m : messages.values()) {
				msgs += m.to.equals(me.id) && !m.read && !m.deletedFor.contains(me.id) ? 1 : 0;
			}
		}
		int[] discuss = discussUnreadOf(me);
		return json("numNotification", notes, "numMsg", msgs, "numFollowNotification", followNotes,
				"numUnreadThreadReplies", discuss[0], "numUnreadCommentReplies", discuss[1]);
	}

	/** The user's unread replies to threads and to comments, summed over the threads. */
	int[] discussUnreadOf(User me) {
		int[] sum = new int[2];
		if (me != null) {
			for (Map.Entry<String, int[]> e : discussUnread.entrySet()) {
				if (e.getKey().startsWith(me.id + "|")) {
					sum[0] += e.getValue()[0];
					sum[1] += e.getValue()[1];
				}
			}
		}
		return sum;
	}

	/** Marks the user's follow notices, or all the others, read. */
	void markNoticesRead(User me, boolean follow) {
		for (Notice n : notices) {
			if (n.userId.equals(me.id) && "FOLLOW".equals(n.type) == follow) {
				n.read = true;
			}
		}
	}

	ObjectNode allNotifications(Req r) {
		User me = need(r);
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (Notice n : noticesOf(me.id)) {
			l.add(notice(n));
		}
		markNoticesRead(me, false);
		return json("notificationInfos", l);
	}

	ObjectNode aggregatedNotifications(Req r) {
		User me = need(r);
		// noticesOf is newest first, so the aggregates come in the order of their newest notice; follow notices gather under null
		Map<String, List<Notice>> byItem = new LinkedHashMap<String, List<Notice>>();
		for (Notice n : noticesOf(me.id)) {
			byItem.computeIfAbsent(n.itemId, k -> new ArrayList<Notice>()).add(n);
		}
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Map.Entry<String, List<Notice>> e : byItem.entrySet()) {
			List<ObjectNode> all = new ArrayList<ObjectNode>(), likesOfItem = new ArrayList<ObjectNode>();
			Map<String, List<String>> groupsByComment = new LinkedHashMap<String, List<String>>();
			for (Notice n : e.getValue()) {
				ObjectNode j = notice(n);
				all.add(j);
				if ("ITEM_LIKE".equals(n.type)) {
					likesOfItem.add(j);
				} else if (n.commentId != null && comments.containsKey(n.commentId)) {
					List<String> likers = groupsByComment.computeIfAbsent(n.commentId, k -> new ArrayList<String>());
					if ("COMMENT_LIKE".equals(n.type) && !likers.contains(n.eventUserId)) {
						likers.add(n.eventUserId);
					}
				}
			}
			if (e.getKey() == null) {
				out.add(json("@c", ".MobileNotificationAggregate", "notifications", all));
				continue;
			}
			List<ObjectNode> groupsOut = new ArrayList<ObjectNode>();
			for (Map.Entry<String, List<String>> g : groupsByComment.entrySet()) {
				groupsOut.add(json("detail", commentDetail(comments.get(g.getKey()), me.id), "likedUsers", userList(g.getValue())));
			}
			out.add(json("@c", ".MobileUpdateNotificationAggregate", "notifications", all, "item", item(items.get(e.getKey())),
					"itemLikeNotifications", likesOfItem, "commentNotificationGroups", groupsOut));
		}
		markNoticesRead(me, false);
		return json("notificationAggregates", out);
	}

	List<Msg> chat(User me, User peer) {
		List<Msg> l = new ArrayList<Msg>();
		for (Msg m : messages.values()) {
			if (!m.deletedFor.contains(me.id) && (m.from.equals(me.id) && m.to.equals(peer.id) || m.from.equals(peer.id) && m.to.equals(me.id))) {
				l.add(m);
			}
		}
		l.sort(Comparator.comparingLong((Msg m) -> -m.time));
		return l;
	}

	ObjectNode chatInfos(Req r) {
		User me = need(r);
		Set<String> peers = new LinkedHashSet<String>();
		for (Msg m : messages.values()) {
			if (!m.deletedFor.contains(me.id) && (m.from.equals(me.id) || m.to.equals(me.id))) {
				peers.add(m.from.equals(me.id) ? m.to : m.from);
			}
		}
		List<List<Msg>> chats = new ArrayList<List<Msg>>();
		for (String p : peers) {
			chats.add(chat(me, users.get(p)));
		}
		chats.sort(Comparator.comparingLong((List<Msg> l) -> -l.get(0).time));
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (List<Msg> l : chats) {
			long unread = 0;
			for (Msg m : l) {
				unread += m.to.equals(me.id) && !m.read ? 1 : 0;
			}
			out.add(json("privateMsg", msg(l.get(0)), "totalCount", (long) l.size(), "unreadCount", unread));
		}
		return json("chatInfos", out);
	}

	ObjectNode messageDetail(Req r) {
		User me = need(r);
		User peer = r.has("u") ? byScreenName(r.param("u")) : null;
		if (peer == null) {
			return json("messages", FACTORY.arrayNode());
		}
		List<Msg> l = chat(me, peer);
		for (Msg m : l) {
			if (m.to.equals(me.id)) {
				m.read = true;
			}
		}
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Msg m : page(l, r.intParam("p", 0), PAGE)) {
			out.add(msg(m));
		}
		return json("messages", out);
	}

	ObjectNode addMessage(Req r) {
		User me = need(r);
		User peer = r.has("u") ? byScreenName(r.param("u")) : null;
		if (peer == null) {
			return json("success", false, "error", "该用户不存在");
		} else if (peer == me) {
			return json("success", false, "error", "不能给自己发私信");
		} else if (!r.has("c")) {
			return json("success", false, "error", "私信内容不能为空");
		}
		Msg m = new Msg();
		m.id = newId("m");
		m.from = me.id;
		m.to = peer.id;
		m.content = r.param("c");
		m.time = now();
		messages.put(m.id, m);
		return json("success", true, "userName", peer.name, "userPic", peer.imageName, "id", m.id);
	}

	ObjectNode deleteMessage(Req r) {
		User me = need(r);
		Msg m = messages.get(r.param("mid"));
		if (m != null && (m.from.equals(me.id) || m.to.equals(me.id))) {
			m.deletedFor.add(me.id);
		}
		return json();
	}

	ObjectNode deleteChat(Req r) {
		User me = need(r);
		User peer = r.has("u") ? byScreenName(r.param("u")) : null;
		if (peer != null) {
			for (Msg m : chat(me, peer)) {
				m.deletedFor.add(me.id);
			}
		}
		return json();
	}

	// ---- discuss

	Group groupOf(String id) {
		Group g = id == null ? null : groups.get(id);
		if (g == null) {
			throw new NotFound();
		}
		return g;
	}

	List<ObjectNode> groupInfos(User viewer, boolean joinedOnly) {
		List<ObjectNode> l = new ArrayList<ObjectNode>();
		for (Group g : groups.values()) {
			if (!joinedOnly || g.members.containsKey(viewer.id)) {
				l.add(groupInfo(g, viewer));
			}
		}
		return l;
	}

	ObjectNode discussHome(Req r) {
		User me = userOf(r);
		ObjectNode n = json("appGroupInfos", groupInfos(me, false));
		if (me != null) {
			int[] unread = discussUnreadOf(me);
			n.put("numPublishedThreads", myThreads(me, false).size());
			n.put("numRepliedThreads", myThreads(me, true).size());
			n.put("numJoinedGroups", (int) groups.values().stream().filter(g -> g.members.containsKey(me.id)).count());
			n.put("numUnreadThreadReplies", unread[0]);
			n.put("numUnreadCommentReplies", unread[1]);
		}
		return n;
	}

	ObjectNode myGroups(Req r) {
		return json("groupInfos", groupInfos(need(r), true));
	}

	ObjectNode groupDetail(Req r) {
		Group g = groupOf(r.param("gid"));
		return json("discussGroup", group(g), "displayedMembers", userList(latestMembers(g, 5)));
	}

	ObjectNode groupMembers(Req r) {
		Group g = groupOf(r.param("gid"));
		long t = r.longParam("t", Long.MAX_VALUE);
		List<Map.Entry<String, Long>> l = new ArrayList<Map.Entry<String, Long>>();
		for (Map.Entry<String, Long> e : g.members.entrySet()) {
			if (e.getValue() < t) {
				l.add(e);
			}
		}
		l.sort(Comparator.comparingLong((Map.Entry<String, Long> e) -> -e.getValue()));
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Map.Entry<String, Long> e : page(l, 0, PAGE)) {
			out.add(user(e.getKey()));
		}
		long last = l.size() > PAGE ? l.get(PAGE - 1).getValue() : -1;
		return json("members", out, "lastJoinTime", last);
	}

	ObjectNode threadPage(List<Topic> l, Req r, User viewer) {
		int p = r.intParam("p", 0);
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Topic t : page(l, p, PAGE)) {
			out.add(threadInfo(t, viewer));
		}
		return json("threadInfos", out, "pageNum", p, "pageCount", pageCount(l.size(), PAGE));
	}

	ObjectNode groupThreads(Req r) {
		Group g = groupOf(r.param("gid"));
		User me = userOf(r);
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (t.groupId.equals(g.id)) {
				l.add(t);
			}
		}
		String ord = r.has("ord") ? r.param("ord") : "REPLY_TIME_DESC";
		Comparator<Topic> c = "PUBLISH_TIME_DESC".equals(ord) ? Comparator.comparingLong((Topic t) -> -t.time)
				: "REPLY_COUNT_DESC".equals(ord) ? Comparator.comparingInt((Topic t) -> -repliesOf(t.id).size())
				: Comparator.comparingLong((Topic t) -> -t.lastCommentTime);
		l.sort(Comparator.comparing((Topic t) -> !t.pinned).thenComparing(c));
		ObjectNode n = threadPage(l, r, me);
		n.put("groupInfo", groupInfo(g, me));
		return n;
	}

	ObjectNode joinGroup(Req r, boolean join) {
		User me = need(r);
		Group g = groupOf(r.param("gid"));
		if (join) {
			if (!g.members.containsKey(me.id)) {
				g.members.put(me.id, now());
			}
		} else if (g.ownerId.equals(me.id)) {
			return json("error", "组长不能退出小组");
		} else {
			g.members.remove(me.id);
		}
		return json();
	}

	ObjectNode addThread(Req r) {
		User me = need(r);
		Group g = groupOf(r.param("groupId"));
		if (!r.has("title") || r.param("title").trim().isEmpty()) {
			return json("error", "标题不能为空");
		}
		Topic t = new Topic();
		t.id = newId("t");
		t.groupId = g.id;
		t.userId = me.id;
		t.title = r.param("title");
		t.content = r.has("content") ? r.param("content") : "";
		t.imageId = r.has("imageId") && images.containsKey(r.param("imageId")) ? r.param("imageId") : null;
		t.time = t.lastCommentTime = now();
		topics.put(t.id, t);
		return json();
	}

	ObjectNode threadComments(Req r) {
		Topic t = topics.get(r.param("id"));
		if (t == null) {
			throw new NotFound();
		}
		User me = userOf(r);
		List<Reply> l = repliesOf(t.id);
		if ("REPLY_ME_TIME_DESC".equals(r.param("mode"))) {
			List<Reply> mine = new ArrayList<Reply>();
			for (Reply d : l) {
				Reply rd = d.rcid == null ? null : replies.get(d.rcid);
				if (me != null && !d.userId.equals(me.id) && (rd != null ? rd.userId.equals(me.id) : t.userId.equals(me.id))) {
					mine.add(d);
				}
			}
			Collections.reverse(mine);
			l = mine;
		}
		if (me != null) {
			discussUnread.remove(me.id + "|" + t.id);
		}
		int size = r.intParam("pageSize", PAGE);
		int count = pageCount(l.size(), size);
		int p = Math.min(Math.max(0, r.intParam("p", 0)), count - 1);
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Reply d : page(l, p, size)) {
			out.add(json("comment", reply(d), "repliedComment", d.rcid == null ? null : reply(replies.get(d.rcid))));
		}
		return json("pageCommentEntries", out, "pageCount", count, "pageNumber", p, "thread", thread(t));
	}

	ObjectNode addReply(Req r) {
		User me = need(r);
		Topic t = topics.get(r.param("threadId"));
		if (t == null) {
			return json("error", "帖子不存在");
		}
		if (!r.has("content") && !r.has("imageId")) {
			return json("error", "回复内容不能为空");
		}
		Reply d = new Reply();
		d.id = newId("d");
		d.threadId = t.id;
		d.userId = me.id;
		d.content = r.has("content") ? r.param("content") : "";
		d.rcid = r.has("rcid") && replies.containsKey(r.param("rcid")) ? r.param("rcid") : null;
		d.imageId = r.has("imageId") && images.containsKey(r.param("imageId")) ? r.param("imageId") : null;
		d.time = t.lastCommentTime = now();
		replies.put(d.id, d);
		Reply rd = d.rcid == null ? null : replies.get(d.rcid);
		if (rd != null && !rd.userId.equals(me.id)) {
			discussUnread.computeIfAbsent(rd.userId + "|" + t.id, k -> new int[2])[1]++;
		}
		if (!t.userId.equals(me.id) && (rd == null || !rd.userId.equals(t.userId))) {
			discussUnread.computeIfAbsent(t.userId + "|" + t.id, k -> new int[2])[0]++;
		}
		return json();
	}

	ObjectNode deleteReply(Req r) {
		User me = need(r);
		Reply d = replies.get(r.param("commentId"));
		if (d != null && (d.userId.equals(me.id) || topics.get(d.threadId).userId.equals(me.id))) {
			d.deleted = true;
		}
		return json();
	}

	List<Topic> myThreads(User me, boolean replied) {
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			boolean mine = !replied && t.userId.equals(me.id);
			if (replied) {
				for (Reply d : repliesOf(t.id)) {
					mine |= d.userId.equals(me.id);
				}
			}
			if (mine) {
				l.add(t);
			}
		}
		l.sort(Comparator.comparingLong((Topic t) -> -t.lastCommentTime));
		return l;
	}

	ObjectNode userThreads(Req r, boolean replied) {
		User me = need(r);
		return threadPage(myThreads(me, replied), r, me);
	}

	String storeImage(Req r, String id) {
		if (r.file == null) {
			return null;
		}
		Image i = new Image();
		i.bytes = r.file;
		i.type = r.fileType == null ? "image/png" : r.fileType;
		i.width = i.height = 8;
		try {
			java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(r.file));
			if (b != null) {
				i.width = b.getWidth();
				i.height = b.getHeight();
			}
		} catch (IOException e) {
			// keep the default size
		}
		images.put(id, i);
		return id;
	}

	ObjectNode uploadDiscussPic(Req r) {
		need(r);
		return json("imageId", storeImage(r, newId("img")));
	}

	// ---- settings

	ObjectNode screenName(Req r) {
		User me = need(r);
		String sn = r.has("sn") ? r.param("sn").trim() : "";
		if (sn.isEmpty()) {
			return json("error", "昵称不能为空");
		}
		User other = byScreenName(sn);
		if (other != null && other != me) {
			return json("error", "该昵称已被使用");
		}
		me.screenName = sn;
		newSession(me.id, null, r);
		return json("loginUser", user(me));
	}

	ObjectNode profile(Req r) {
		User me = need(r);
		me.description = r.has("profile") ? r.param("profile") : "";
		return json("success", true, "loginUser", user(me));
	}

	ObjectNode avatar(Req r) {
		User me = need(r);
		if (r.file == null) {
			return json("success", false);
		}
		String name = me.name + "-" + newId("a") + ".png";
		storeImage(r, "avatar:" + name);
		me.imageName = name;
		return json("success", true, "loginUser", user(me));
	}

	ObjectNode notifyPref(Req r) {
		User me = need(r);
		if ("POST".equals(r.method)) {
			ObjectNode p = me.notifyPref;
			for (String k : new String[] { "notifyItemLike", "notifyComment", "notifyCommentLike", "emailFollowFrequency" }) {
				if (r.has(k)) {
					p.put(k, r.param(k));
				}
			}
			for (String k : new String[] { "notifyFollow", "emailPrivateMsg", "emailAt" }) {
				if (r.has(k)) {
					p.put(k, r.boolParam(k, true));
				}
			}
			if (r.has("emailFollow")) {
				if (!r.boolParam("emailFollow", true)) {
					p.put("emailFollowFrequency", "NEVER");
				} else if ("NEVER".equals(p.get("emailFollowFrequency").getTextValue())) {
					p.put("emailFollowFrequency", "AT_ONCE");
				}
			}
			return json("success", true);
		}
		return json("notifyPref", me.notifyPref);
	}

	ObjectNode pushPref(Req r) {
		User me = userOf(r);
		if (me == null && r.session == null) {
			return "POST".equals(r.method) ? json("success", false) : json("pushOptions", defaultPush());
		}
		if (me == null && r.session.pushOptions == null) {
			r.session.pushOptions = defaultPush();
		}
		ObjectNode p = me != null ? me.pushOptions : r.session.pushOptions;
		if ("POST".equals(r.method)) {
			for (String k : new String[] { "pushImportantNews", "pushQualetoNotify", "pushMessage", "pushNewPrivateMsg",
					"pushNewFollowing", "pushAt", "pushCommentLiked", "pushFriendJoin", "pushDiscuss" }) {
				if (r.has(k)) {
					p.put(k, r.boolParam(k, true));
				}
			}
			return json("success", true);
		}
		return json("pushOptions", p);
	}

	ObjectNode syncComment(Req r) {
		User me = need(r);
		if ("POST".equals(r.method)) {
			me.syncComment = r.boolParam("sync", me.syncComment);
			return json("success", true);
		}
		return json("syncComment", me.syncComment);
	}

	ObjectNode toolApps(Req r) {
		User me = need(r);
		String app = r.has("app") ? r.param("app") : "SINA";
		ObjectNode s = me.weibo.get(app);
		if (s == null) {
			s = json("likeFormat", "TITLE|CONTENT|THUMBNAIL", "syncLike", true, "syncComment", true, "syncCommentLike", true);
			me.weibo.put(app, s);
		}
		if ("POST".equals(r.method)) {
			if (r.has("likeFormat")) {
				s.put("likeFormat", r.param("likeFormat"));
			}
			for (String k : new String[] { "syncLike", "syncComment", "syncCommentLike" }) {
				if (r.has(k)) {
					s.put(k, r.boolParam(k, true));
				}
			}
			return json("success", true);
		}
		return json("settings", s);
	}

	// ---- pages of the app's WebViews: recommended apps and the Taobao deals

	String appsPage() {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>精彩推荐</title></head><body>");
		for (JsonNode app : recommendedApps) {
			html.append("<p><a href=\"" + base + "app/mobile/app/download/" + app.get("id").getTextValue() + ".apk\">"
					+ app.get("name").getTextValue() + "</a> " + app.get("description").getTextValue() + "</p>");
		}
		return html.append("</body></html>").toString();
	}

	/** The deals as links to their own pages; with id, the page of that deal. */
	String dealsPage(Req r) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>淘宝精选</title></head><body>");
		for (JsonNode deal : deals) {
			String id = deal.get("id").getTextValue();
			String title = deal.get("title").getTextValue() + " " + deal.get("price").getTextValue();
			if (!r.has("id")) {
				html.append("<p><a href=\"" + base + "app/mobile/auto_app/ad/taobao?id=" + id + "\">" + title + "</a></p>");
			} else if (id.equals(r.param("id"))) {
				html.append("<h1>" + title + "</h1><p>" + deal.get("description").getTextValue() + "</p>");
			}
		}
		return html.append("</body></html>").toString();
	}

	// ---- push / misc

	ObjectNode pushConnInfo(Req r) {
		String device = r.has("device_id") ? r.param("device_id") : r.session != null && r.session.deviceId != null ? r.session.deviceId : "unknown";
		String clean = device.replaceAll("[^A-Za-z0-9]", "");
		String clientId = ("qr" + clean).substring(0, Math.min(23, clean.length() + 2));
		List<String> topics = new ArrayList<String>();
		topics.add("all");
		topics.add("device/" + clean);
		User me = userOf(r);
		if (me != null) {
			topics.add("user/" + me.id);
		}
		return json("server", System.getProperty("qualeto.mqtt.server", "tcp://127.0.0.1:1883"), "clientId", clientId,
				"topics", topics, "userName", null, "password", null);
	}

	ObjectNode shareGet(Req r) {
		Item i = itemOf(r.param("id"));
		return json("content", "【" + i.title + "】" + base + "item/" + i.id + " （分享自 " + siteName + "）",
				"shareImage", i.images.isEmpty() ? "" : imageUrl("mb", i.images.get(0)) + "?itemId=" + i.id);
	}

	ObjectNode share(Req r) {
		User me = need(r);
		Map<String, String> m = flat(r);
		m.put("user", me.name);
		shares.add(m);
		return json();
	}

	static Map<String, String> flat(Req r) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String k : r.params.keySet()) {
			m.put(k, r.param(k));
		}
		return m;
	}

	ObjectNode feedback(Req r) {
		Map<String, String> m = flat(r);
		User me = userOf(r);
		if (me != null) {
			m.put("user", me.name);
		}
		feedbacks.add(m);
		return json();
	}

	ObjectNode crashReport(Req r) {
		crashReports.add(flat(r));
		return json();
	}

	ObjectNode appVersion(Req r) {
		int newest = Integer.getInteger("qualeto.newest.version", 1);
		int min = Integer.getInteger("qualeto.min.version", 0);
		int code = r.intParam("versionCode", 0);
		String state = code >= newest ? "NO_UPDATE" : code < min ? "MUST_UPDATE" : "CAN_UPDATE";
		return json("versionState", state, "newestVersion", newest,
				"url", base + "app/mobile/app/download/qualeto-reader-" + newest + ".apk");
	}

	// ---- read access for tests

	public synchronized List<Map<String, String>> getCrashReports() {
		return new ArrayList<Map<String, String>>(crashReports);
	}

	public synchronized List<Map<String, String>> getFeedbacks() {
		return new ArrayList<Map<String, String>>(feedbacks);
	}

	public synchronized List<Map<String, String>> getShares() {
		return new ArrayList<Map<String, String>>(shares);
	}

	public synchronized int getViewCount(String itemId) {
		return items.containsKey(itemId) ? items.get(itemId).views : -1;
	}

	public synchronized int getLikeCount(String itemId) {
		return likesOf(itemId).size();
	}

	public synchronized List<String> getCommentContents(String itemId) {
		return commentsOf(itemId).stream().map(c -> c.content).collect(Collectors.toList());
	}

	/** The user with that account name as MobileUser JSON plus email, appUserNames, settings; null if absent. */
	public synchronized JsonNode getUser(String name) {
		User u = byName(name);
		if (u == null) {
			return null;
		}
		return json("user", user(u), "email", u.email, "detail", userDetail(u), "notifyPref", u.notifyPref,
				"pushOptions", u.pushOptions, "syncComment", u.syncComment, "prompts", u.prompts);
	}

	public synchronized boolean isFollowing(String followerName, String followeeName) {
		User a = byName(followerName), b = byName(followeeName);
		return a != null && b != null && follows(a.id, b.id);
	}

	public synchronized List<String> getMessageContents(String fromName, String toName) {
		User a = byName(fromName), b = byName(toName);
		return messages.values().stream().filter(m -> a != null && b != null && m.from.equals(a.id) && m.to.equals(b.id))
				.map(m -> m.content).collect(Collectors.toList());
	}

	public synchronized List<String> getGroupMemberNames(String groupId) {
		return groupOf(groupId).members.keySet().stream().map(id -> users.get(id).name).collect(Collectors.toList());
	}

	public synchronized List<String> getReplyContents(String threadId) {
		return repliesOf(threadId).stream().map(d -> d.content).collect(Collectors.toList());
	}
}
