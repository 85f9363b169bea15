<?xml version="1.0" encoding="UTF-8"?>
<#-- The tasks of a user as an Atom feed: offered first, then allocated and team tasks. -->
<#assign base = request.scheme + "://" + request.serverName + ":" + request.serverPort?c + request.contextPath>
<feed xmlns="http://www.w3.org/2005/Atom">
  <title>${action.getText("menu.pe.Workitem")?xml}</title>
  <id>${base?xml}/PE/Workitem/list</id>
  <updated>${action.currentTimestamp?string("yyyy-MM-dd'T'HH:mm:ssZ")}</updated>
  <link href="${base?xml}/PE/Workitem/list"/>
<#list action.offeredWorkitems + action.workitems as w>
  <entry>
    <title>${w.activity.node.name?xml} - ${(w.processInstance.title!)?xml}</title>
    <id>${base?xml}/PE/WorkitemForm/view?workitemId=${w.id?c}</id>
    <link href="${base?xml}/PE/<#if w.state.name() == "OFFERED">Workitem/accept<#else>WorkitemForm/view</#if>?workitemId=${w.id?c}"/>
    <updated>${w.createDatetime?string("yyyy-MM-dd'T'HH:mm:ssZ")}</updated>
    <summary>${action.getText("label.Workitem.State." + w.state.name())?xml}</summary>
  </entry>
</#list>
</feed>
