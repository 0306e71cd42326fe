// Stand-in for the JPush SDK: records the alias and tags and answers success; pushes arrive as its broadcasts, sent by hand.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
