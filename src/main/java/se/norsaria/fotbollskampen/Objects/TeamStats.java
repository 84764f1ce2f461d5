package se.norsaria.fotbollskampen.Objects;

/**
 * One display row of a team leaderboard: position, team name and the score of the chosen period.
 * Built on the device only.
 */
public class TeamStats {

    int team_id;
    String name;
    int position;
    int score;

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
