<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("label.pim.Workitem.reallocate")>
<@or.menu "pim"/>
<#list action.workitemList as w><p class="error">${action.getText("message.pim.Workitem.reallocate.error", [(w.activity.node.name)!"", w.state])}</p></#list>
<p><a href="${request.contextPath}/PIM/ProcessInstance/view?processInstanceId=${action.processInstance.id?c}">${action.getText("label.or.back")}</a></p>
</@l.page>
