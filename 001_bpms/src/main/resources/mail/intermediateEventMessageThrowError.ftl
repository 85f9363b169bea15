Subject: [${(ei.processInstance.processModelInfo.name)!}] A message could not be sent: ${(ei.event.node.name)!}

Process: ${(ei.processInstance.processModelInfo.name)!}
Title: ${(ei.processInstance.title)!}
Event: ${(ei.event.node.name)!}
<#if response??>
HTTP status: ${response.statusCode?c} ${(response.message)!}
</#if>
<#if mail??>
Mail error: ${messageSource.getMessage(mail.messageKey, [], locale)}
${(mail.mailSource)!}
</#if>
