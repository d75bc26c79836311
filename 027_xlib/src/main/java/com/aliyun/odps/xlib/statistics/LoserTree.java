/*
 * Selects the smallest of several inputs under a Comparator for an N-way merge, where each input
 * is represented by its current ArrayList record. The tree lives in an array of 2n-1 slots: the
 * leaf at n-1+i holds input index i, each inner node holds the index that lost its match, and
 * winnerIdx holds the overall winner. A caller reads getWinnerValue, then passes that input's next
 * record to changWinner, which replays only the matches on that leaf's path.
 */
package com.aliyun.odps.xlib.statistics;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 胜败树实现N路合并算法
 *
 */
class LoserTree
{
	/**
	 * 存储Tree的非叶子结点，该值为输入数据集的一个index，该index指向最小(大)值所在输入数据集
	 */
	int[] loserTree;
	Comparator comp;
	/**
	 * 叶子结点，存储输入数据集的每组的当前值
	 */
	ArrayList[] data;
	int winnerIdx;
	int sizeData;

	/**
	 * Uses only the first endPos inputs and copies their references into its own array.
	 */
	public LoserTree(ArrayList[] dataIn, int endPos, Comparator cm)
	{
		sizeData = endPos;
		comp = cm;
		data = new ArrayList[endPos];
		System.arraycopy(dataIn, 0, data, 0, endPos);
		// The children of node i are 2i+1 and 2i+2. A bottom-up pass keeps the winners in a
		// temporary winnerTree and stores the losers, with ties going to the left child.
		loserTree = new int[2 * sizeData - 1];
		int[] winnerTree = new int[2 * sizeData - 1];
		//init leafs
		for (int i = 0; i < sizeData; i++)
		{
			loserTree[sizeData - 1 + i] = i;
			winnerTree[sizeData - 1 + i] = i;
		}
		for (int i = sizeData - 2; i >= 0; i--)
		{
			// 逐个比赛，选出勇者，或者升序/降序
			if (comp.compare(data[winnerTree[2 * i + 1]], data[winnerTree[2 * i + 2]]) <= 0)
			{
				winnerTree[i] = winnerTree[2 * i + 1];
				loserTree[i] = winnerTree[2 * i + 2];
			}
			else
			{
				winnerTree[i] = winnerTree[2 * i + 2];
				loserTree[i] = winnerTree[2 * i + 1];
			}
		}
		winnerIdx = winnerTree[0];
	}

	/**
	 * Same build, but data is the caller's array, so upDate writes new records into it.
	 */
	public LoserTree(ArrayList[] data, Comparator cm)
	{
		sizeData = data.length;
		comp = cm;
		this.data = data;
		loserTree = new int[2 * sizeData - 1];
		int[] winnerTree = new int[2 * sizeData - 1];
		//init leafs
		for (int i = 0; i < sizeData; i++)
		{
			loserTree[sizeData - 1 + i] = i;
			winnerTree[sizeData - 1 + i] = i;
		}
		for (int i = sizeData - 2; i >= 0; i--)
		{
			// 逐个比赛，选出勇者，或者升序/降序
			if (comp.compare(data[winnerTree[2 * i + 1]], data[winnerTree[2 * i + 2]]) <= 0)
			{
				winnerTree[i] = winnerTree[2 * i + 1];
				loserTree[i] = winnerTree[2 * i + 2];
			}
			else
			{
				winnerTree[i] = winnerTree[2 * i + 2];
				loserTree[i] = winnerTree[2 * i + 1];
			}
		}
		winnerIdx = winnerTree[0];
	}

	public void changWinner(ArrayList nd)
	{
		upDate(winnerIdx, nd);
	}

	public int getWinnerIdx()
	{
		return winnerIdx;
	}

	public ArrayList getWinnerValue()
	{
		return data[winnerIdx];
	}


	/**
	 * 当叶子结点的值发生改变，即对应数据集变化了，只需要将该值label对应的胜利者沿着sift up相反的路线向上更新即可，
	 * data[idx]代表输入数据集新进来的当前要比较的值
	 * @param idx 要更新的数据集index
	 * @param nd 该数据集的新当前值
	 */
	public void upDate(int idx, ArrayList nd)
	{
		data[idx] = nd;
		int i;
		ArrayList winner = nd; //储存胜者
		int wtempIdx = idx;      //记录要update的对应胜者的数组index
		// (idx + n - 2) / 2 is the parent of leaf n-1+idx; with n=4, input 2 sits at leaf 5 and
		// its parent is node 2.
		i = (idx + sizeData - 1 - 1) / 2;
		while (i > 0)
		{
			int k = loserTree[i];
			// The candidate keeps climbing if it beats or ties the stored loser; otherwise the
			// stored index becomes the candidate and the old candidate is recorded as the new
			// loser.
			if (comp.compare(winner, data[k]) <= 0)
			{
				i = (i - 1) / 2;
				continue;
			}
			else
			{
				loserTree[i] = wtempIdx;
				winner = data[k];
				wtempIdx = k;
				i = (i - 1) / 2;
			}
		}
		// The loop stops below the root, so the final match against loserTree[0] is played here.
		if (comp.compare(winner, data[loserTree[0]]) <= 0)
			winnerIdx = wtempIdx;
		else
		{
			winnerIdx = loserTree[0];
			loserTree[0] = wtempIdx;
		}
	}
}
