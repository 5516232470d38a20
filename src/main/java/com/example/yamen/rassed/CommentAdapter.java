/*
 * Binds CommentCard items to comment_card rows, putting getPrenom into comment_user and getComment
 * into text_comment. The list comes from the one-argument constructor and is read at every bind
 * and count, so a change to it shows once the adapter is refreshed or replaced.
 */
package com.example.yamen.rassed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

    /**
     * Kept by reference. CommentsActivity passes its shared static Vector, so clearing or
     * refilling that Vector changes what this adapter reads.
     */
    List<CommentCard> commentCards;

    public CommentAdapter(){

    }

    public CommentAdapter(List<CommentCard> cc){
        commentCards=cc;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comment_card,viewGroup,false);
        CommentHolder commentHolder = new CommentHolder(view);
        return commentHolder;
    }

    @Override
    public void onBindViewHolder(CommentHolder commentHolder, int i) {

        // Both values come straight from the card. A card keeps whatever CommentsActivity stored
        // in it, including null.
        commentHolder.comment_user.setText(commentCards.get(i).getPrenom());
        commentHolder.text_comment.setText(commentCards.get(i).getComment());

    }



    @Override
    public int getItemCount() {
        return commentCards.size();
    }


    public  class CommentHolder extends RecyclerView.ViewHolder{

        TextView comment_user,text_comment;

        public CommentHolder(View itemView) {
            super(itemView);

            comment_user =itemView.findViewById(R.id.comment_user);
            text_comment = itemView.findViewById(R.id.text_comment);

        }
    }


}
