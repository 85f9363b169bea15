<#-- Stopping was refused: the instance is not in a state the user may stop. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("label.pe.ProcessInstance.stop")>
<p class="error" id="refused">${action.getText("message.pe.ProcessInstance.stop.refused", [action.processInstance.idForView, action.getText("label.ProcessInstance.State." + action.processInstance.state.name())])}</p>
<p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${action.processInstance.id?c}">${action.getText("menu.pe.ProcessInstance.view")}</a></p>
</@l.page>
