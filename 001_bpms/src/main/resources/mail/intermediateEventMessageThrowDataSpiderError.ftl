Subject: [${(ei.processInstance.processModelInfo.name)!}] A DataSpider script failed: ${(ei.event.node.name)!}

Process: ${(ei.processInstance.processModelInfo.name)!}
Title: ${(ei.processInstance.title)!}
Event: ${(ei.event.node.name)!}
Error type: ${(exception.errorType)!}
${(exception.errorMessage)!}
