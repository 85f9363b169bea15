<#-- The shared layout: <#import "/WEB-INF/ftl/layout.ftl" as l> then <@l.page title="...">...</@l.page>.
     Holds the menu of the areas the user's authorities open, the flash messages, warnings and errors, the licence
     message and the organisation warning. -->
<#macro page title>
<#assign base = request.contextPath>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title?html} - Pelvirio BPMS</title>
<link rel="stylesheet" href="${base}/css/qbpms.css">
</head>
<body>
<div id="header">
  <span class="app">Pelvirio BPMS</span>
<#if (action.getQuser())??>
  <#assign quser = action.getQuser()>
  <#assign sys = enums["com.pelvirio.bpms.core.model.SystemAuthority$Type"]>
  <#assign proc = enums["com.pelvirio.bpms.core.model.ProcessAuthority$Type"]>
  <span class="user">${quser.name?html}</span>
  <a href="${base}/Login_logout">${action.getText("label.logout")}</a>
  <ul id="menu">
    <li><a href="${base}/User/Top">${action.getText("menu.top")}</a></li>
    <li><a href="${base}/PE/ProcessModel/listView">${action.getText("menu.pe")}</a></li>
    <li><a href="${base}/PE/Workitem/list">${action.getText("menu.pe.Workitem")}</a></li>
    <li><a href="${base}/OR/ProcessInstance/listView">${action.getText("menu.or")}</a></li>
<#if quser.hasProcessAuthority(proc.PROCESS_INSTANCE_MANAGER) || quser.hasProcessAuthority(proc.PROCESS_HISTORY_VIEWER) || quser.hasProcessAuthority(proc.PROCESS_DATA_HISTORY_VIEWER)>
    <li><a href="${base}/PIM/ProcessInstance/listView">${action.getText("menu.pim")}</a></li>
</#if>
<#if quser.hasSystemAuthority(sys.PROCESS_MODEL_CREATOR) || quser.hasProcessAuthority(proc.PROCESS_MODEL_MANAGER)>
    <li><a href="${base}/PMM/ProcessModel/list">${action.getText("menu.pmm")}</a></li>
</#if>
    <li><a href="${base}/Feed/Timeline/quser?quserId=${quser.id?c}">${action.getText("menu.feed")}</a></li>
    <li><a href="${base}/User/Profile/edit">${action.getText("menu.user")}</a></li>
<#if quser.hasSystemAuthority(sys.USER_GROUP_ADMINISTRATOR)>
    <li><a href="${base}/UGA/Quser/list">${action.getText("menu.uga")}</a></li>
</#if>
<#if quser.hasSystemAuthority(sys.SYSTEM_ADMINISTRATOR)>
    <li><a href="${base}/Admin/License/list">${action.getText("menu.admin")}</a></li>
</#if>
  </ul>
</#if>
</div>
<#assign license = Application.LICENSE_MESSAGE_KEY!>
<#if license?has_content>
<div id="license" class="<#if license.nearExpiration>warning<#else>info</#if>">
  ${action.getText("message.license.limits", [license.currentUsers?c, license.userUnlimited?string("-", license.currentUserLimit?c), license.currentInstances?c, license.instanceInfinity?string("-", license.currentInstanceLimit?c)])}
<#if license.expirationDate??> ${action.getText("message.license.expiration", [license.expirationDate?string("yyyy-MM-dd")])}</#if>
</div>
</#if>
<#assign warning = qorganizationWarning!>
<#if warning?has_content && ((warning.noMembershipQusers!)?has_content || (warning.noLeaderQgroups!)?has_content || (warning.noMemberQgroups!)?has_content)>
<div class="warning" id="qorganizationWarning">
<#list warning.noMembershipQusers! as u>${action.getText("message.qorganization.noMembership", [u.name])?html}<br></#list>
<#list warning.noLeaderQgroups! as g>${action.getText("message.qorganization.noLeader", [g.name])?html}<br></#list>
<#list warning.noMemberQgroups! as g>${action.getText("message.qorganization.noMember", [g.name])?html}<br></#list>
</div>
</#if>
<#if action.messages??><#list action.messages as m><div class="message">${m?html}</div></#list></#if>
<#if action.warnings??><#list action.warnings as m><div class="warning">${m?html}</div></#list></#if>
<#if action.actionMessages?has_content><#list action.actionMessages as m><div class="message">${m?html}</div></#list></#if>
<#if action.actionErrors?has_content><#list action.actionErrors as m><div class="error">${m?html}</div></#list></#if>
<#if action.fieldErrors?has_content><#list action.fieldErrors?keys as f><#list action.fieldErrors[f] as m><div class="error fieldError" data-field="${f?html}">${m?html}</div></#list></#list></#if>
<div id="content">
<h1>${title?html}</h1>
<#nested>
</div>
</body>
</html>
</#macro>
