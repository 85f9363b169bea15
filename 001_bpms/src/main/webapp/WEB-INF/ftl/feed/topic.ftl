<#-- The posts on a topic; a topic named after a process (p<id>) shows the process when the user may see it.
     (action.topic would name the action method topic(), hence getTopic()) -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/feed/timeline.ftl" as f>
<#assign topic = action.getTopic()>
<@l.page title="#" + topic.name>
<#if action.processInstance??>
<p>${action.getText("label.feed.processInstance", [action.processInstance.id?c, (action.processInstance.title)!""])}</p>
<#if action.visibleOnlyManager><p>${action.getText("message.feed.visibleOnlyManager")}</p></#if>
</#if>
<@f.timeline source="/API/Feed/Timeline/topic?topic=" + topic.name?url("UTF-8") topic=topic.name/>
</@l.page>
