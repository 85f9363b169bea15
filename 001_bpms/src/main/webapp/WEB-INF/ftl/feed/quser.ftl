<#-- A user's posts -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/feed/timeline.ftl" as f>
<@l.page title=action.targetQuser.name>
<p><a href="${request.contextPath}/Feed/Topic/popularList">${action.getText("label.feed.Topic.popularList")}</a></p>
<@f.timeline source="/API/Feed/Timeline/quser?quserId=" + action.targetQuser.id?c/>
</@l.page>
