package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.Edge;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.util.List;

/**
 * Vertex as seen by UDFs. The id is Text, the value is a UDFProperties bag, and edges are
 * Edge<Text, UDFProperties>. Properties here are keyed by Text names. removeEdges drops every
 * out-edge to the given target, so parallel edges all go, and it returns the removed ones.
 */
public interface RawVertex {

  /**
   * Set the id of this vertex.
   */
  void setId(Text id);

  /**
   * @return the id of this vertex.
   */
  Text getId();

  /**
   * @param name key of the property
   */
  Writable getProperty(Text name);

  /**
   * @param name property key
   * @param value property value
   */
  void setProperty(Text name, Writable value);
  
  /**
   * @param name property key
   */
  void removeProperty(Text name);

  /**
   * @return the value of this vertex.
   */
  UDFProperties getValue();

  /**
   * Does the vertex have any outbound edges?
   * 
   * @return if this vertex has any outbound edges
   */
  boolean hasEdges();

  /**
   * Get the number of edges that this vertex has.
   * 
   * @return the total number of outbound edges for this vertex
   */
  int getNumEdges();

  /**
   * Get the edges for this vertex.
   * 
   * @return graph edges
   */
  List<Edge<Text, UDFProperties>> getEdges();

  /**
   * Set the edges for this vertex.
   * 
   * @param edges
   */
  void setEdges(List<Edge<Text, UDFProperties>> edges);

  /**
   * Add an edge for this vertex.
   * 
   * @param targetVertexId the destination vertex of the edge.
   * @param value the property of the edge.
   */
  void addEdge(Text targetVertexId, UDFProperties value);

  /**
   * Remove all the out-edges pointing to a destination vertex.
   * 
   * @param targetVertexId destination vertex id of edges to remove.
   * @return the list of removed edges
   */
  List<Edge<Text, UDFProperties>> removeEdges(Text targetVertexId);
}
