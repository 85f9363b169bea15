Subject: Tasks reallocated to you

${(to.name)!},

These tasks have been reallocated to you<#if processManager??> by ${processManager.name}</#if>:
<#list workitems as workitem>
- [${(workitem.processInstance.processModelInfo.name)!}] ${(workitem.processInstance.title)!}: ${(workitem.activity.node.name)!}
</#list>
<#if froms?has_content>
They were held by: <#list froms as from>${from.name}<#if from_has_next>, </#if></#list>
</#if>

${contextPath!}/PE/Workitem/list
