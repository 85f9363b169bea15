<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/feed/timeline.ftl" as f>
<@l.page title=action.getText("menu.top")>
<#if action.syndFeeds?has_content>
<#list action.syndFeeds as feed>
<h2>${(feed.title!)?html}</h2>
<ul class="feed">
<#list feed.entries as entry>
  <li><#if entry.publishedDate??>${entry.publishedDate?string("yyyy-MM-dd")} </#if><a href="${(entry.link!)?html}">${(entry.title!)?html}</a></li>
</#list>
</ul>
</#list>
<#else>
<p>${action.getText("message.top.noFeed")}</p>
</#if>
<h2>${action.getText("menu.feed")}</h2>
<@f.timeline source="/API/Feed/Timeline/list"/>
</@l.page>
