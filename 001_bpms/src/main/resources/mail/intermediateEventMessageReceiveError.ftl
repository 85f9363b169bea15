Subject: A message could not be received: ${(exception.node.name)!}

Event: ${(exception.node.name)!}
<#if exception.processInstanceId??>
Process instance: ${exception.processInstanceId?c}
</#if>
<#list (exception.error.entries)![] as error>
Error: ${error.key} ${error.detail}
</#list>
${(exception.message)!}
