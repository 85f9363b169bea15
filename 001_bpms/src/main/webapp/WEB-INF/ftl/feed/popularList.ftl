<#-- The topics with the most posts in the last month, as last counted -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.feed.Topic.popularList")>
<#if action.statistics??>
<p>${action.getText("label.feed.Topic.period", [action.from?string("yyyy-MM-dd"), action.timestamp?string("yyyy-MM-dd HH:mm")])}</p>
<table>
<tr><th>${action.getText("label.feed.Topic")}</th><th>${action.getText("label.feed.Topic.messageCount")}</th><th>${action.getText("label.feed.Topic.commentCount")}</th></tr>
<#list action.statistics as s>
<tr><td><a href="${request.contextPath}/Feed/Timeline/topic?topic=${s.topic.name?url("UTF-8")}">#${s.topic.name?html}</a></td><td>${s.messageCount?c}</td><td>${s.commentCount?c}</td></tr>
</#list>
</table>
<#else>
<p>${action.getText("message.feed.Topic.noStatistics")}</p>
</#if>
</@l.page>
