/*
 * Holds a fixed width-by-height grid of boolean flags; cells are addressed column first, then row,
 * while storage is row-major as grid[row][col].
 */
package sk.renbelix.ekasask.utils;

public final class BitGrid {

	private int width,height;
	private boolean[][] grid;

	private BitGrid(int width, int height)
	{
		this.width=width;
		this.height=height;
		this.grid=new boolean[height][width];
		
	}
	private int getWidth(){ return width;}

	private int getHeight(){ return height;}

	private void set(int col, int row, boolean value){ grid[row][col]=value;}

	private boolean get(int col, int row){ return grid[row][col];}
	
}
