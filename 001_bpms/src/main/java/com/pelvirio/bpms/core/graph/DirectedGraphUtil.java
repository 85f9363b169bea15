/*
 * Answers structural questions about a directed process graph: start and end nodes, connectivity,
 * reachability, unavoidable nodes on a route, rings, and whether split branches can safely merge
 * again. Almost every query is built on one depth-first walk, parse, over a HashSet of visited
 * nodes. Blocking a node means putting it in the visited set before the walk so the walk stops
 * there, then removing it afterwards. The public checks (validate, findMergeGatewayRequiredNodes,
 * checkRing, permitSplit) combine these walks. The only state kept between calls is the graph
 * passed to the constructor and the error list written by validate.
 */
package com.pelvirio.bpms.core.graph;

import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 有向グラフに対する検索処理をまとめたためのユーティリティクラスです。
 *
 */
public class DirectedGraphUtil {

    /**
     * Graph every query runs against; set once by the constructor.
     */
    private DirectedGraph graph;

    /**
     * Holds null until validate runs; each validate call replaces it with a new list.
     */
    private List<String> errors;
    
    /**
     * Returns the list from the last validate call, or null if validate has never been called.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * 新しいインスタンスを生成します。
     * 
     * @param graph 検索対象のグラフ
     */
    public DirectedGraphUtil(DirectedGraph graph) {
        this.graph = graph;
    }

    /**
     * このグラフに開始ノードが存在するかどうかを返します。
     * 
     * @return 開始ノードの有無
     */
    public boolean hasStartNode() {
        for (DirectedGraphNode node : graph.getNodes()) {
            if (isStartNode(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * このグラフに終了ノードが存在するかどうかを返します。
     * 
     * @return 終了ノードの有無
     */
    public boolean hasEndNode() {
        for (DirectedGraphNode node : graph.getNodes()) {
            if (isEndNode(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与えられたノードが開始ノードかどうかを返します。
     * 
     * @param node 対象のノード
     * @return 開始ノードの場合に true
     */
    public boolean isStartNode(DirectedGraphNode node) {
        // A node with no incoming edges counts as a start node, so an isolated node is both a
        // start node and an end node.
        if (node.getInEdges().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 与えられたノードが終了ノードかを返します。
     * 
     * @param node 対象のノード
     * @return 終了ノードの場合に true
     */
    public boolean isEndNode(DirectedGraphNode node) {
        // A node with no outgoing edges counts as an end node, whether or not it is declared as
        // one.
        if (node.getOutEdges().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * ある時点でこのノードが終了ノードへ到達しうるかどうかを返します。
     * 
     * @param node 目的のノード
     * @return 終了させられるノードの場合に true
     */
    public boolean isExitableNode(DirectedGraphNode node) {
        // An empty block set leaves the walk unrestricted, and the start node itself counts as
        // reached, so an end node is always exitable.
        return hasRoute(node, getEndNodes(), createNodeCollection());
    }

    /**
     * 開始ノードを取得します。
     * 
     * @return このグラフの開始ノード
     */
    public Collection<DirectedGraphNode> getStartNodes() {
        Collection<DirectedGraphNode> startNodes = createNodeCollection();
        for (DirectedGraphNode node : graph.getNodes()) {
            if (isStartNode(node)) {
                startNodes.add(node);
            }
        }
        return startNodes;
    }

    /**
     * 宣言的開始ノードを取得します。
     * 
     * @return このグラフの宣言的開始ノード
     */
    public Collection<DirectedGraphNode> getDeclarativeStartNodes() {
        Collection<DirectedGraphNode> startNodes = createNodeCollection();
        for (DirectedGraphNode node : graph.getNodes()) {
            if (node.isDeclarativeStartNode()) {
                startNodes.add(node);
            }
        }
        return startNodes;
    }

    /**
     * 終了ノードを取得します。
     * 
     * @return 終了ノード
     */
    public Collection<DirectedGraphNode> getEndNodes() {
        Collection<DirectedGraphNode> endNodes = createNodeCollection();
        for (DirectedGraphNode node : graph.getNodes()) {
            if (isEndNode(node)) {
                endNodes.add(node);
            }
        }
        return endNodes;
    }

    /**
     * 本グラフが連結しているか調べます。
     * 
     * @return 連結の場合に true
     */
    public boolean isConnected() {
        // An empty graph is treated as connected; without this check, iterator().next() on the
        // following line would throw.
        if (graph.getNodes().size() == 0) {
            return true;
        }

        Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
        // Walks along both in-edges and out-edges, so this tests weak connectivity: any node can
        // serve as the seed.
        travelBidirectional(graph.getNodes().iterator().next(), parsedNodes);

        // The graph is connected when the walk reached as many nodes as the graph holds.
        if (graph.getNodes().size() == parsedNodes.size()) {
            return true;
        }
        return false;
    }

    /**
     * 開始ノードからエッジをたどっても到達できないノードの一覧を取得します。
     * 
     * @return 到達できないノードの一覧
     */
    public Collection<DirectedGraphNode> getUnreachableNodes() {
        Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
        Collection<DirectedGraphNode> unreachableNodes = createNodeCollection();
        unreachableNodes.addAll(graph.getNodes());
        // If the graph declares either a start node or an end node, only the declared start nodes
        // are used as roots; otherwise every node without in-edges is a root.
        for (DirectedGraphNode startNode : (!declarativeEndNodeExists()
                && !declarativeStartNodeExists() ? getStartNodes()
                : getDeclarativeStartNodes())) {
            parse(startNode, parsedNodes);
        }
        // Every walked node comes from the graph, so this symmetric difference is simply all nodes
        // minus the reached ones.
        unreachableNodes = CollectionUtils.disjunction(unreachableNodes,
                parsedNodes);
        return unreachableNodes;
    }

    /**
     * 双方向にノードをたどった場合に結合したノードを探索します。
     * 
     * @param node
     *            探索の起点
     * @param parsedNodes
     *            結合したノードの集合
     */
    private void travelBidirectional(DirectedGraphNode node,
            Collection<DirectedGraphNode> parsedNodes) {
        // The shared visited set stops the recursion on cycles and means each node is expanded
        // only once.
        if (parsedNodes.contains(node)) {
            return;
        }
        parsedNodes.add(node);

        for (DirectedGraphNode nextNode : node.getInNodes()) {
            travelBidirectional(nextNode, parsedNodes);
        }
        for (DirectedGraphNode nextNode : node.getOutNodes()) {
            travelBidirectional(nextNode, parsedNodes);
        }

    }

    /**
     * 与えられたエッジの集合に対して、それぞれが AND 結合を受けられるか、つまり無限ループが生成されないかを調べます。
     * 
     * @param edges
     *            調査対象のエッジの一覧
     * @return 分岐可能な場合に true
     */
    public boolean permitSplit(Collection<? extends DirectedGraphEdge> edges) {

        // No edges means nothing to split. This also guards getNearestMargeNode, which reads the
        // first edge.
        if (edges == null || edges.size() == 0) {
            return true;
        }

        // 条件 1:
        // 必ず AND 合流先のノードが一意に定まること

        DirectedGraphNode nearestMargeNode = getNearestMargeNode(edges);

        // 条件 2:
        // 自身がループすると評価されないこと

        for (DirectedGraphEdge edge : edges) {
            // Condition 2 in code: a branch fails if its target can reach the split node again
            // without passing the merge node. When no merge node was found, the null block matches
            // nothing and the route is unrestricted.
            if (hasRoute(edge.getToNode(), createNodeCollection(edge.getFromNode()), nearestMargeNode)) {
                return false;
            }
        }

        Collection<DirectedGraphNode> commonReachableNodes = new HashSet<DirectedGraphNode>();
        commonReachableNodes.addAll(graph.getNodes());
        for (DirectedGraphEdge edge : edges) {
            Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
            parsedNodes.add(nearestMargeNode);
            parsedNodes.add(edge.getFromNode());

            parse(edge.getToNode(), parsedNodes);
            // 差集合の結果は使用していない
            @SuppressWarnings("unused")
            Collection<DirectedGraphNode> disjunctionNodes = CollectionUtils.disjunction(
                    commonReachableNodes, parsedNodes);
        }
        
        return true;
    }

    /**
     * グラフを検証し、問題があればエラーメッセージを登録します。
     * 
     * @return 問題がない場合に true
     */
    public boolean validate() {
        // Each call starts a fresh list, so messages never carry over from earlier runs.
        errors = new ArrayList<String>();
        if(!isConnected()) errors.add("ノードがすべてつながっていません");
        if(!hasStartNode()) errors.add("開始ノードが存在しません");
        if(!hasEndNode()) errors.add("終了ノードが存在しません");
        // The two split checks run only for splittable nodes, and both run on the same out-edges,
        // so one node can add two messages.
        for (DirectedGraphNode node : graph.getNodes()) {
            if(!node.isSplitable()) continue;
            if(!permitSplit(node.getOutEdges())) errors.add("ノード<"+node.getId()+">で OR 分岐は使用できません。トークンが無限に生成される可能性があります");
            if(!checkRing(node.getOutEdges())) errors.add("ノード<"+node.getId()+">で OR 分岐は使用できません。トークンの合流ノードが決定できません");
        }
        if(errors.size()==0) return true;
        return false;
    }

    /**
     * 与えられたエッジのすべての組について、分岐後の合流ノードが決定できるかを調べます。
     * 
     * @param edges
     *            同じノードから出るエッジの一覧
     * @return 合流ノードが決定できる場合に true
     */
    public boolean checkRing(Collection<? extends DirectedGraphEdge> edges) {

        // Every ordered pair of distinct edges is checked, so each pair is tested in both orders.
        // An empty collection, or a single edge, returns true.
        for (DirectedGraphEdge e1 : edges) {
            for (DirectedGraphEdge e2 : edges) {
                // Pairs are skipped by identity, not by equals.
                if (e1 == e2) {
                    continue;
                }
                boolean check = checkRing(e1,e2);
                if(!check) return false;
            }
        }
        
        return true;
    }

    
    /**
     * 2つのエッジの分岐点(e1,e2.getFromNode())からのユニークな合流ノードが存在するかを調べます。
     */
    private boolean checkRing(DirectedGraphEdge e1, DirectedGraphEdge e2) {
        // Both edges must leave the same split node; the ring search depends on that shared root.
        if (e1.getFromNode() != e2.getFromNode()) {
            throw new IllegalArgumentException();
        }
        final DirectedGraphNode rootNode = e1.getFromNode(); // e2.getFromNode()
                                                             // と同じ
        Collection<Collection<DirectedGraphNode>> rings = findRing(e1, e2);
        // Each ring is tested on its own, and the first ring without a shared wait point ends the
        // check with false.
        for (Collection<DirectedGraphNode> ring : rings) {
            // For each ring node, these maps hold the nodes that every route from the matching
            // branch head to that node must pass, with the split node blocked. The ring node
            // itself is always in its own set when it is reachable, because blocking the target
            // cuts every route.
            Map<DirectedGraphNode, Collection<DirectedGraphNode>> necessaryNodeMap1 = new HashMap<DirectedGraphNode, Collection<DirectedGraphNode>>();
            Map<DirectedGraphNode, Collection<DirectedGraphNode>> necessaryNodeMap2 = new HashMap<DirectedGraphNode, Collection<DirectedGraphNode>>();
            Collection<DirectedGraphNode[]> entryNodes = new HashSet<DirectedGraphNode[]>();
            for (DirectedGraphNode ringNode : ring) {
                // リング上のノードのそれぞれについて、e1 , e2側の到達に必要な不可避ノードを計算する。
                necessaryNodeMap1.put(ringNode, getNecessaryNodesOnPath(
                        e1.getToNode(), ringNode, rootNode));
                necessaryNodeMap2.put(ringNode, getNecessaryNodesOnPath(
                        e2.getToNode(), ringNode, rootNode));
            }

            // A ring node qualifies as an entry from the e1 side only when it is the sole ring
            // node that branch must pass, so the branch enters the ring there directly.
            // Unreachable ring nodes have empty sets and are skipped.
            for (DirectedGraphNode ringNode1 : ring) {
                if (CollectionUtils.intersection(ring,
                        necessaryNodeMap1.get(ringNode1)).size() != 1) {
                    continue;
                }
                // The same entry test is applied on the e2 side, and the two entry points must
                // differ.
                for (DirectedGraphNode ringNode2 : ring) {
                    if (ringNode1 == ringNode2
                            || CollectionUtils.intersection(ring,
                                    necessaryNodeMap2.get(ringNode2)).size() != 1) {
                        continue;
                    }
                    // Disjoint necessary sets mean the two branches reach their entry points along
                    // routes that share no unavoidable node, so they only meet inside the ring.
                    if (CollectionUtils.intersection(necessaryNodeMap1.get(ringNode1),
                                    necessaryNodeMap2.get(ringNode2)).size() == 0) {
                        // 合流点の候補を発見
                        entryNodes.add(new DirectedGraphNode[] { ringNode1,
                                ringNode2 });

                        // Transit nodes are the nodes every route from the entry point to any end
                        // node must pass; a ring node common to both transit sets is where the two
                        // tokens can wait for each other.
                        Collection<DirectedGraphNode> transitNodes1 = getTransitNodes(ringNode1);
                        Collection<DirectedGraphNode> transitNodes2 = getTransitNodes(ringNode2);

                        // 通過ノードの交差集合の内、リングに含まれるノード群は、２点が経由して合流点で互いを待つポイント
                        Collection<DirectedGraphNode> commonNodes = CollectionUtils.intersection(CollectionUtils.intersection(transitNodes1, transitNodes2), ring);

                        // With no shared ring node on the way out, the two tokens have no point
                        // where they are forced to meet, so no merge node can be determined.
                        if (commonNodes.size() == 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 2つのエッジの分岐点(e1,e2.getFromNode())からリングを判定します。
     */
    private Collection<Collection<DirectedGraphNode>> findRing(DirectedGraphEdge e1, DirectedGraphEdge e2) {
        // Same precondition as checkRing: both edges must share their source node.
        if (e1.getFromNode() != e2.getFromNode()) {
            throw new IllegalArgumentException();
        }
        final DirectedGraphNode rootNode = e1.getFromNode(); // e2.getFromNode()
                                                             // と同じ

        Collection<DirectedGraphNode> commonReachableNodes = CollectionUtils
                .intersection(getReachableNodes(e1.getToNode(), e1.getFromNode()),
                        getReachableNodes(e2.getToNode(), e2.getFromNode()));
        // A HashSet of HashSets, so two searches that produce the same ring collapse into one
        // entry by set equality.
        Collection<Collection<DirectedGraphNode>> rings = new HashSet<Collection<DirectedGraphNode>>();

        // ルートノードを通らずに自身へ戻れるノードがループ対象
        Collection<DirectedGraphNode> roopableNodes = new HashSet<DirectedGraphNode>();
        // Only nodes reachable from both branch heads, with the root blocked, are candidates. A
        // candidate is loopable when one of its successors leads back to it without passing the
        // root.
        for (DirectedGraphNode node : commonReachableNodes) {
            for (DirectedGraphNode nextNode : node.getOutNodes()) {
                if (hasRoute(nextNode, createNodeCollection(node), rootNode)) {
                    roopableNodes.add(node);
                    break;
                }
            }
        }

        // ループ群を処理 (最大 5 回)
        for (int i = 5; roopableNodes.size() > 0 & i-- > 0;) {
            // ループ候補ノードを1つ取り出す
            DirectedGraphNode aNode = roopableNodes.iterator().next();
            // ループ全体の経路ノード集合を求める
            Collection<DirectedGraphNode> ring = new HashSet<DirectedGraphNode>();
            // The ring is the union of every path from each successor back to the candidate, with
            // the root blocked. Since the candidate is reached at the end of such a path, it lands
            // in the ring and is removed below, so each pass consumes at least that candidate. The
            // loop condition caps the search at five rings.
            for (DirectedGraphNode nextNode : aNode.getOutNodes()) {
                ring.addAll(getPath(nextNode, aNode, rootNode));
            }
            // 結果を登録
            rings.add(ring);
            // ループ候補ノードから除去
            roopableNodes.removeAll(ring);
        }
        return rings;
    }

    /**
     * 与えられた複数のゲートウェイエッジから分岐可能なすべてのフローをたどり、 合流可能なゲートウェイノードの集合を求めます。 戻り値に含まれたノードを明示的にゲートウェイとして設定
     * する必要があります。
     * 
     * @return 合流ゲートウェイとして定義すべきノードの一覧
     */
    public Collection<DirectedGraphNode> findMergeGatewayRequiredNodes() {

        Collection<DirectedGraphNode> result = createNodeCollection();

        // Reachable sets are computed once per node without blocking, so each one includes the
        // node itself and anything reached through loops.
        Map<DirectedGraphNode, Collection<DirectedGraphNode>> reachableNodeMap = new HashMap<DirectedGraphNode, Collection<DirectedGraphNode>>();
        Collection<DirectedGraphNode> mergeGateways = createNodeCollection();
        // Only nodes that are Node instances can be gateways; other node types are only recorded
        // in the reachability map.
        for (DirectedGraphNode node : graph.getNodes()) {
            reachableNodeMap.put(node, getReachableNodes(node));
            if (node instanceof Node) {
                Node aNode = (Node) node;
                if (aNode.getNodeType() == Node.Type.GATEWAY
                        && aNode.getGateway() != null
                        && aNode.getGateway().getEventType().isMergable()) {
                    mergeGateways.add(node);
                }
            }
        }

        // Each splittable node is examined, and every unordered pair of its out-edges (i < j) is
        // compared once.
        for (DirectedGraphNode startNode : graph.getNodes()) {

            if (startNode.isSplitable()) {

                DirectedGraphEdge[] startEdges = startNode.getOutEdges()
                        .toArray(new DirectedGraphEdge[0]);
                
                // 分岐対象のノード自身が満たすべき条件などは他のメソッドで判断

                for (int i = 0; i < startEdges.length - 1; i++) {
                    // Example: split S with edges to A and B, where A→M, B→M and M→E. The
                    // reachable sets are {A,M,E} and {B,M,E}, so the common targets are {M,E}.
                    for (int j = i + 1; j < startEdges.length; j++) {
                        DirectedGraphNode startNode1 = startEdges[i]
                                .getToNode();
                        DirectedGraphNode startNode2 = startEdges[j].getToNode();
                        
                        // A common target is a node both branch heads can reach, which makes it a
                        // place where the two branches may meet.
                        Collection<DirectedGraphNode> commonTargets = CollectionUtils
                                .intersection(reachableNodeMap.get(startNode1),
                                        reachableNodeMap.get(startNode2));

                        for (DirectedGraphNode target : commonTargets) {
                            
                            // Targets already collected, and nodes already defined as merge
                            // gateways, need no further work.
                            if (result.contains(target) || isMergeGateway(target)) {
                                continue;
                            }
                            Collection<DirectedGraphNode> commonPathNodes = CollectionUtils
                                    .intersection(getNecessaryNodesOnPath(
                                            startNode1, target, startNode),
                                            getNecessaryNodesOnPath(startNode2,
                                                    target, startNode));

                            // The target is kept only when it is the single node both branches
                            // must pass. In the example, M gives {A,M}∩{B,M}={M} and is kept,
                            // while E gives {A,M,E}∩{B,M,E}={M,E} and is skipped because M comes
                            // first.
                            if (commonPathNodes.size() != 1
                                    || !commonPathNodes.contains(target)) {
                                continue;
                            }
                            
                            // Both branches must be able to wait at the target. In the example,
                            // checkWait(A,M) finds no route from M back to A, and M can still
                            // reach E without A, so M is added.
                            if(checkWait(startNode1,target) && checkWait(startNode2,target)) {
                                result.add(target);                                
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 分岐後のフローが対象ノードで待ち合わせできるかをチェックします。
     * 
     * @param startNode
     *            分岐先のノード
     * @param targetNode
     *            合流候補のノード
     * @return 待ち合わせできる場合に true
     */
    public boolean checkWait(DirectedGraphNode startNode, DirectedGraphNode targetNode) {
        // The explicit casts select the single-node overload; the null block becomes a null entry
        // in the set, which no real node matches.
        boolean hasRoute    = hasRoute(startNode, createNodeCollection(targetNode), (DirectedGraphNode)null);
        boolean hasReverseRoute = hasRoute(targetNode, createNodeCollection(startNode), (DirectedGraphNode)null);
        
        // A branch that can never reach the target cannot wait there.
        if(!hasRoute                        ) return false;
        // Without a loop back, waiting is allowed only if the target can still reach an end node
        // while avoiding the unavoidable nodes that lead up to it, the target itself excluded.
        if(!hasReverseRoute                 ) {
            // 開始ノードから対象ノードまでの不可避ノードを通らずに、対象ノードから終了できるかを調べる
            Collection<DirectedGraphNode> path = getNecessaryNodesOnPath(startNode, targetNode, null);
            path.remove(targetNode);
            return isExitable(targetNode,path);
        }
        // With a loop back, the branch must not be able to reach an end node while bypassing the
        // target, or its token could leave without ever waiting there.
        if(isExitable(startNode, createNodeCollection(targetNode))) return false;
        return true;
    }

    /**
     * True as soon as any node is flagged as a declared start node; a graph with no nodes gives
     * false.
     */
    public boolean declarativeStartNodeExists() {
        for (DirectedGraphNode node : graph.getNodes()) {
            if (node.isDeclarativeStartNode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any node is flagged as a declared end node. getUnreachableNodes uses this to
     * decide which start nodes to walk from.
     */
    public boolean declarativeEndNodeExists() {
        for (DirectedGraphNode node : graph.getNodes()) {
            if (node.isDeclarativeEndNode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与えられたノードが含まれる完全な無限ループの存在を調べる。 アクティビティやメッセージ受信中間イベントを含む閉路は対象外。
     */
    public boolean infiniteLoop(DirectedGraphNode node) {
        // The visited set is shared by every branch of the search, so each node is expanded at
        // most once per call.
        Collection<DirectedGraphNode> visited = createNodeCollection();
        return infiniteLoopSearch(node, node, visited);
    }

    /**
     * Each node reached must be a Node, because of the casts. The search stops at nodes that have
     * an activity and at message-receive intermediate events, and the given node itself is checked
     * too, so a start node with an activity returns false at once.
     */
    private boolean infiniteLoopSearch(DirectedGraphNode start,
            DirectedGraphNode current, Collection<DirectedGraphNode> visited) {

        // アクティビティを持つノードでは探索を打ち切る
        if (((Node) current).getActivity() != null) {
            return false;
        }

        // メッセージ受信中間イベントは受信待ちとなるため閉路から抜けられる
        if (((Node) current).getNodeType() == Node.Type.EVENT) {
            Event event = ((Node) current).getEvent();
            if (event.getEventType() == Event.Type.INTERMEDIATE_EVENT_MESSAGE_RECEIVE) {
                return false;
            }
        }

        // The current node is marked before its successors are walked, so cycles that do not pass
        // the start node end at the visited check.
        visited.add(current);
        for (DirectedGraphNode next : current.getOutNodes()) {
            // An edge back to the start node closes the loop. This check runs before the visited
            // check because the start node is itself in the visited set.
            if (next == start) {
                return true;
            }
            if (visited.contains(next)) {
                continue;
            }
            if (infiniteLoopSearch(start, next, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every node set here is a HashSet, so membership and duplicates follow the node class's
     * equals and hashCode.
     */
    private Collection<DirectedGraphNode> createNodeCollection() {
        return new HashSet<DirectedGraphNode>();
    }

    /**
     * Builds a set from the given nodes. A single null argument adds a null entry, which callers
     * use as an empty block.
     */
    private Collection<DirectedGraphNode> createNodeCollection(
            DirectedGraphNode... nodes) {
        Collection<DirectedGraphNode> newNodes = createNodeCollection();
        for (DirectedGraphNode node : nodes) {
            newNodes.add(node);
        }
        return newNodes;
    }

    /**
     * Starts from every graph node and keeps only the nodes that are transit nodes for every
     * branch target, then walks depth-first from the first edge's target and returns the first
     * kept node it meets. That is the first in walk order, not necessarily the closest by
     * distance. Returns null when no node is shared.
     */
    private DirectedGraphNode getNearestMargeNode(
            Collection<? extends DirectedGraphEdge> edges) {
        Collection<DirectedGraphNode> margeNodes = createNodeCollection();
        margeNodes.addAll(graph.getNodes());

        for (DirectedGraphEdge edge : edges) {
            Collection<DirectedGraphNode> transitNodes = getTransitNodes(edge.getToNode());
            margeNodes = CollectionUtils.intersection(margeNodes, transitNodes);
        }

        // The edge collection must not be empty; permitSplit guards this before calling.
        Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
        return parse(edges.iterator().next().getToNode(), parsedNodes,
                margeNodes);
    }

    /**
     * 開始ノードから終了ノードへ到達するために必ず通過するノードの集合を求めます。
     * 
     * @param startNode
     *            開始ノード
     * @return 必ず通過するノードの一覧
     */
    Collection<DirectedGraphNode> getTransitNodes(DirectedGraphNode startNode) {
        // Every node reachable from the start is a candidate, the start included.
        Collection<DirectedGraphNode> reachableNodes = createNodeCollection();
        parse(startNode, reachableNodes);

        Collection<DirectedGraphNode> transitNodes = createNodeCollection();
        for (DirectedGraphNode aNode : reachableNodes) {
            // A node is a transit node when blocking it cuts every route to an end node. The start
            // node always qualifies, since blocking it leaves the walk empty. If no end node is
            // reachable at all, every reachable node qualifies.
            if (!hasRoute(startNode, getEndNodes(), aNode)) {
                transitNodes.add(aNode);
            }
        }
        return transitNodes;
    }

    /**
     * グラフを出力方向にノードをたどります。
     * 
     * @param node
     *            探索の起点となるノード
     * @param parsedNodes
     *            たどったノードを保持するコレクション
     */
    private void parse(DirectedGraphNode node,
            Collection<DirectedGraphNode> parsedNodes) {
        // Checking the visited set before adding the node is what lets pre-seeded block nodes stop
        // the walk.
        if (parsedNodes.contains(node)) {
            return;
        }
        parsedNodes.add(node);

        for (DirectedGraphNode nextNode : node.getOutNodes()) {
            parse(nextNode, parsedNodes);
        }
    }

    /**
     * 与えられたノードから順次ノードをたどります。
     * 
     * @param node
     *            開始ノード
     * @param parsedNodes
     *            たどったノードを出力するコレクション
     * @param targetNodes
     *            目的のノード集合
     * @return 到達できたノード
     */
    private DirectedGraphNode parse(DirectedGraphNode node,
            Collection<DirectedGraphNode> parsedNodes,
            Collection<DirectedGraphNode> targetNodes) {

        // Nodes already visited, including block nodes, yield null, so a target is returned only
        // the first time the walk reaches it.
        if (parsedNodes.contains(node)) {
            return null;
        }
        parsedNodes.add(node);

        // A target stops the descent, so nodes beyond the first target met on a branch are never
        // walked.
        if (targetNodes.contains(node)) {
            return node;
        }
        for (DirectedGraphNode nextNode : node.getOutNodes()) {
            DirectedGraphNode endNode = parse(nextNode, parsedNodes,
                    targetNodes);
            if (endNode != null) {
                return endNode;
            }
        }
        return null;
    }

    /**
     * ブロックされたノードをのぞいて目的のノードへたどれるかを調べます。
     * 
     * @param node
     *            開始ノード
     * @param targetNodes
     *            目的のノード一覧
     * @param blockNodes
     *            ブロックされたノード一覧
     * @return ノードのルートが存在すれば true
     */
    private boolean hasRoute(DirectedGraphNode node,
            Collection<DirectedGraphNode> targetNodes,
            Collection<DirectedGraphNode> blockNodes) {
        // Seeding the visited set with the block nodes makes the walk stop at them.
        Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
        parsedNodes.addAll(blockNodes);
        parse(node, parsedNodes);

        // Block nodes are removed again so they never count as reached targets. If the start node
        // is itself blocked, the reached set ends up empty and the result is false.
        parsedNodes.removeAll(blockNodes);
        return !Collections.disjoint(parsedNodes, targetNodes);
    }

    /**
     * Convenience overload with a single block node; a null block is effectively no block.
     */
    private boolean hasRoute(DirectedGraphNode startNode,
            Collection<DirectedGraphNode> targetNodes,
            DirectedGraphNode blockNode) {
        return hasRoute(startNode, targetNodes, createNodeCollection(blockNode));
    }

    /**
     * 開始ノードから目的のノードへたどるとき、どの経路でも必ず通過するノードの集合を算出します。
     * 経路が存在しない場合は空集合となります。
     * 
     * @param startNode
     *            開始ノード
     * @param targetNode
     *            目的のノード
     * @param blockNode
     *            ブロックノード(存在しなくてもよい)
     * @return 不可避な通過ノードの一覧
     */
    public Collection<DirectedGraphNode> getNecessaryNodesOnPath(
            DirectedGraphNode startNode, DirectedGraphNode targetNode,
            DirectedGraphNode blockNode) {
        // Candidates come from getPath. A node is unavoidable when blocking it, together with
        // blockNode, cuts every route from start to target. Both start and target always qualify
        // when a route exists, because blocking either one empties the result. Example: for A→M
        // with S blocked, both A and M are unavoidable.
        Collection<DirectedGraphNode> necessaryNodes = createNodeCollection();

        for (DirectedGraphNode node : getPath(startNode, targetNode, blockNode)) {
            Collection<DirectedGraphNode> tmpBlockNodes = createNodeCollection(node);
            // Without this, blocking a node could let the route check go through blockNode and
            // find a route that the path search itself never used.
            if (blockNode != null) {
                tmpBlockNodes.add(blockNode);
            }
            if (!hasRoute(startNode, createNodeCollection(targetNode),
                    tmpBlockNodes)) {
                necessaryNodes.add(node);
            }
        }
        return necessaryNodes;
    }

    /**
     * 指定したノードから対象のノードへたどる経路上のノードを抽出します。
     * 
     * @param startNode
     *            開始ノード
     * @param targetNode
     *            目的のノード
     * @param blockNodes
     *            経由しないノード
     * @return たどることのできるノードの集合
     */
    public Collection<DirectedGraphNode> getPath(DirectedGraphNode startNode,
            DirectedGraphNode targetNode, DirectedGraphNode... blockNodes) {
        // Each pass uses its own visited set, but both passes write into one shared path set. A
        // node whose first visit reached only nodes not yet known to lie on a path can be picked
        // up in the second pass, because a revisit returns whether the node is already in the path
        // set. Block nodes are seeded into both visited sets.
        Collection<DirectedGraphNode> parsedNodes1 = createNodeCollection();
        Collection<DirectedGraphNode> parsedNodes2 = createNodeCollection();
        Collection<DirectedGraphNode> pathNodes = createNodeCollection();
        if (blockNodes != null) {
            for (DirectedGraphNode node : blockNodes) {
                parsedNodes1.add(node);
                parsedNodes2.add(node);
            }
        }
        // 再帰的にたどる１回目
        findPath(startNode, targetNode, parsedNodes1, pathNodes);
        // 再帰的にたどる２回目
        findPath(startNode, targetNode, parsedNodes2, pathNodes);
        return pathNodes;
    }

    public boolean findPath(DirectedGraphNode startNode,
            DirectedGraphNode targetNode,
            Collection<DirectedGraphNode> parsedNodes,
            Collection<DirectedGraphNode> pathNodes) {

        // On a revisit, the answer is whether the node is already known to lie on a path; on
        // cycles this depends on the order of the walk.
        if (parsedNodes.contains(startNode)) {
            return pathNodes.contains(startNode);
        }

        parsedNodes.add(startNode);
        // The target ends the descent here, so nodes beyond the target are only reached through
        // other branches.
        if (targetNode == startNode) {
            pathNodes.add(startNode);
            return true;
        }

        // Every successor is tried, with no early exit, so all successors leading to the target
        // are added, not just the first one found.
        for (DirectedGraphNode node : startNode.getOutNodes()) {
            if (findPath(node, targetNode, parsedNodes, pathNodes)) {
                pathNodes.add(startNode);
            }
        }
        return pathNodes.contains(startNode);

    }

    /**
     * 指定したノードからたどれるすべてのノードを求めます。
     * 
     * @param startNode
     *            開始ノード
     * @param blockNodes
     *            経由しないノード
     * @return たどれるすべてのノード
     */
    public Collection<DirectedGraphNode> getReachableNodes(
            DirectedGraphNode startNode, DirectedGraphNode... blockNodes) {
        // Block nodes are seeded as visited so the walk stops at them. The start node is part of
        // the result unless it is blocked, in which case the result is empty.
        Collection<DirectedGraphNode> parsedNodes = createNodeCollection();
        for (DirectedGraphNode node : blockNodes) {
            parsedNodes.add(node);
        }
        parse(startNode, parsedNodes);

        // ループでの正しい処理を求めるためブロックの設定は最後に解除
        for (DirectedGraphNode node : blockNodes) {
            parsedNodes.remove(node);
        }
        return parsedNodes;
    }

    /**
     * Collection form of the varargs overload; converts the collection to an array and delegates.
     */
    public Collection<DirectedGraphNode> getReachableNodes(
            DirectedGraphNode startNode,
            Collection<DirectedGraphNode> blockNodes) {
        return getReachableNodes(startNode,
                blockNodes.toArray(new DirectedGraphNode[0]));
    }

    /**
     * 指定されたノードをたどる経路中に終了ノードが存在するかを調べます。
     * 
     * @param startNode
     *            開始ノード
     * @param blockNodes
     *            経由しないノード
     * @return 終了ノードに到達できれば true
     */
    boolean isExitable(DirectedGraphNode startNode,
            Collection<DirectedGraphNode> blockNodes) {
        // True when any end node (a node with no out-edges) is reachable from the start without
        // passing a block node. A start node that is itself an end node counts, unless it is
        // blocked.
        return !CollectionUtils.intersection(
                getReachableNodes(startNode, blockNodes), getEndNodes())
                .isEmpty();
    }

    /**
     * 指定されたノードをたどる経路中に終了ノードが存在するかを調べます。
     * 
     * @param startNode
     *            開始ノード
     * @param blockNodes
     *            経由しないノード
     * @return 終了ノードに到達できれば true
     */
    boolean isExitable(DirectedGraphNode startNode,
            DirectedGraphNode... blockNodes) {
        // Same test as the collection overload, with the block nodes passed as varargs.
        return !CollectionUtils.intersection(
                getReachableNodes(startNode, blockNodes), getEndNodes())
                .isEmpty();
    }

    /**
     * A merge gateway is a Node of gateway type with a gateway whose event type is mergeable; any
     * other node yields false.
     */
    boolean isMergeGateway(DirectedGraphNode node) {
        if (!(node instanceof Node)) {
            return false;
        }
        Node aNode = (Node) node;
        if (aNode.getNodeType() != Node.Type.GATEWAY
                || aNode.getGateway() == null) {
            return false;
        }
        return aNode.getGateway().getEventType().isMergable();
    }

    /**
     * Prints the prefix and the node ids to standard output on one line, each id followed by a
     * space.
     */
    public void printNodes(Collection<DirectedGraphNode> nodes) {
        System.out.print("= print nodes :");
        for (DirectedGraphNode node : nodes) {
            System.out.print(node.getId() + " ");
        }
        System.out.println();
    }

}
