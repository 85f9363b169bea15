Subject: [${(workitem.processInstance.processModelInfo.name)!}] No user to offer or allocate: ${(workitem.activity.node.name)!}

No user matches the swimlane of this task, so nobody has received it.

Process: ${(workitem.processInstance.processModelInfo.name)!}
Title: ${(workitem.processInstance.title)!}
Task: ${(workitem.activity.node.name)!}

${contextPath!}
